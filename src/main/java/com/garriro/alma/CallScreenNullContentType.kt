/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.garriro.alma

object CallScreenNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
