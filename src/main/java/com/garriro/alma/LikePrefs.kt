/*
 * Keeps liked ids as a string set in private preferences; all reads it, and toggle adds or removes
 * one id.
 */
package com.garriro.alma

import android.content.Context

/** Locally persisted "liked" set (SharedPreferences stringset). */
object LikePrefs {
    private const val PREFS = "alma"
    private const val KEY = "music_liked"

    fun all(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY, emptySet()) ?: emptySet()

    /** Toggles like for [id]; returns the new liked state. */
    fun toggle(ctx: Context, id: String): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copied into a new HashSet because the set returned by getStringSet must not be modified
        // in place.
        val set = HashSet(prefs.getStringSet(KEY, emptySet()) ?: emptySet())
        val liked: Boolean
        if (set.contains(id)) { set.remove(id); liked = false } else { set.add(id); liked = true }
        // apply writes to disk asynchronously, but later all calls in the same process already see
        // the new set.
        prefs.edit().putStringSet(KEY, set).apply()
        return liked
    }
}
