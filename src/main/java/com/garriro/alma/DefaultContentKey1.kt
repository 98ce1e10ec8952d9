package com.garriro.alma

/**
 * Delegates to navigation3 defaultContentKey, passing the entry key through unchanged.
 */
private object DefaultContentKey1 : (Any) -> Any {
    override fun invoke(key: Any) = key.toString()
}
