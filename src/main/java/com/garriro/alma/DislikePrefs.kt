/*
 * Stores disliked music IDs as a string set in the app's private preferences.
 */
package com.garriro.alma

import android.content.Context

/**
 * Identificadores de música marcados como «no me gusta», guardados en las
 * preferencias compartidas de la app.
 */
internal object DislikePrefs {
  private const val PREFS = "alma"
  private const val KEY = "music_disliked"

  fun all(ctx: Context): Set<String> =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getStringSet(KEY, emptySet()) ?: emptySet()

  fun add(ctx: Context, id: String) {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Adds into a fresh copy, since the set returned by getStringSet must not be modified; adding
    // an ID that is already present leaves the set unchanged.
    val set = HashSet(prefs.getStringSet(KEY, emptySet()) ?: emptySet())
    set.add(id)
    prefs.edit().putStringSet(KEY, set).apply()
  }
}
