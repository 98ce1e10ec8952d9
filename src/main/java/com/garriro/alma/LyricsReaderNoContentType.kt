/*
 * Indexes items so an out-of-range index throws, then returns null content type.
 */
package com.garriro.alma

class LyricsReaderNoContentType(private val items: List<LyricLine>)  : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
