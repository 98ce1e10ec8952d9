package com.garriro.alma

/**
 * Maps a list index to the key of the contact at that index; index must be inside items.
 */
class CallScreenKeyOf(private val key: (Contact) -> Any, private val items: List<Contact>) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
