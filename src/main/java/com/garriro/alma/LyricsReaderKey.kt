/*
 * Maps an index to a key built from that index and its lyric line.
 */
package com.garriro.alma

class LyricsReaderKey(private val key: (Int, LyricLine) -> Any, private val items: List<LyricLine>) : (Int) -> Any { override fun invoke(i: Int) = key(i, items[i]) }
