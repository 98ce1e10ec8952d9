package com.garriro.alma

import android.content.Context

/**
 * The persisted lyrics on/off preference, stored in ALMA's shared `PREFS`
 * `SharedPreferences`. The default is **on**: an absent key reads as `true`.
 */
internal object LyricsPrefs {
    private const val PREFS = "alma"
    private const val KEY = "music_lyrics_on"

    fun on(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun set(ctx: Context, on: Boolean) {
        // apply() writes to disk asynchronously, but on() sees the new value at once from the
        // in-memory copy.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
    }
}
