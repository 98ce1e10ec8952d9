package com.garriro.alma

/**
 * Same mapping as the other DefaultContentKey objects: key passed to defaultContentKey.
 */
private object DefaultContentKey2 : (Any) -> Any {
    override fun invoke(key: Any) = key.toString()
}
