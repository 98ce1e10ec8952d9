/*
 * Turns any key into its toString() for use as a content key.
 */
package com.garriro.alma

/**
 * Stateless singleton; result depends only on the key given to defaultContentKey.
 */
private object DefaultContentKey : (Any) -> Any {
    override fun invoke(key: Any) = key.toString()
}
