package com.garriro.alma

/** A music style with its [slug] and display [label]. */
data class MusicStyle(val slug: String, val label: String)
