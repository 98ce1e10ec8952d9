package com.garriro.alma

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Recibe intents `tel:`, lanza la llamada al número con ACTION_CALL y se cierra.
 * Si el número está vacío o la llamada falla, solo se cierra.
 */
class DialerActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val number = intent?.data?.schemeSpecificPart
    if (!number.isNullOrBlank()) {
      runCatching {
        startActivity(
          Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
    }
    finish()
  }
}
