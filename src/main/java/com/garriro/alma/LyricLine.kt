package com.garriro.alma

/** A single lyric line; [ms] is null when the line has no timestamp. */
data class LyricLine(val ms: Long?, val text: String)
