/*
 * Pairs a song title with its URL; id may be omitted.
 */
package com.garriro.alma

data class Song(val title: String, val url: String, val id: String = "")
