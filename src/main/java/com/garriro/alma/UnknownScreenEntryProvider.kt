/*
 * Fallback for any key with no screen entry: it throws an IllegalStateException naming the key.
 * Because it returns Nothing, it fits wherever a key-to-entry function is expected.
 */
package com.garriro.alma

internal object UnknownScreenEntryProvider : (Any) -> Nothing {
    override fun invoke(key: Any): Nothing = error("Unknown screen $key")
}
