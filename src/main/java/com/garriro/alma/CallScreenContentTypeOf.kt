package com.garriro.alma

/**
 * Maps a list index to the content type of the contact at that index.
 */
class CallScreenContentTypeOf(private val contentType: (Contact) -> Any?, private val items: List<Contact>) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
