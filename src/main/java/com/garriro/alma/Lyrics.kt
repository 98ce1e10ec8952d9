package com.garriro.alma

/** A lyrics payload; [synced] tells whether the lines are timed. */
data class Lyrics(val synced: Boolean, val lines: List<LyricLine>) {
    /**
     * True for zero lines, whatever [synced] says.
     */
    val isEmpty: Boolean get() = lines.isEmpty()
}
