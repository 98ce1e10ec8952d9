/*
 * Shows a confirmation dialog for the number in an incoming tel: intent and places the call only
 * from the positive button.
 */
package com.garriro.alma

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Recibe intents `tel:`, pregunta si llamar al número y, si se confirma, lanza la llamada con
 * ACTION_CALL; después se cierra. Si el número está vacío o la llamada falla, solo se cierra.
 */
class DialerActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The scheme-specific part is the already decoded number, so it is encoded again when the tel:
    // URI is rebuilt.
    val number = intent?.data?.schemeSpecificPart
    if (!number.isNullOrBlank()) {
      // Otra app solo propone el número: la llamada sale cuando la persona la confirma.
      AlertDialog.Builder(this).setMessage("¿Llamar a $number?").setPositiveButton("Llamar") { _, _ ->
        runCatching {
          startActivity(
            Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        }
      }.setNegativeButton("Cancelar", null).setOnDismissListener { finish() }.show()
      return
    }
    finish()
  }
}
