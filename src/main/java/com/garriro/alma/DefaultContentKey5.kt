package com.garriro.alma

/**
 * Same mapping as the other DefaultContentKey objects: key passed to defaultContentKey.
 */
private object DefaultContentKey5 : (Any) -> Any {
    override fun invoke(key: Any) = key.toString()
}
