/*
 * Keeps the pairing code in private "alma" shared preferences. generate asks AlmaCore for a new
 * code, saves it and returns it; get returns null until one is saved.
 */
package com.garriro.alma

import android.content.Context

/** The pairing code both phones seal their frames with, kept in the app's "alma" preferences. */
object Pairing {
    private const val KEY = "pairing_code"

    fun get(ctx: Context): String? = prefs(ctx).getString(KEY, null)

    /** Makes a fresh code through the native core and stores it; null if the core gives none. */
    fun generate(ctx: Context): String? {
        val code = AlmaCore.newPairingCode() ?: return null
        prefs(ctx).edit().putString(KEY, code).apply()
        return code
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("alma", Context.MODE_PRIVATE)
}
