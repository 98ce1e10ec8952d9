package com.garriro.alma

import androidx.navigation3.runtime.defaultContentKey

/**
 * Delegates to navigation3 defaultContentKey, passing the entry key through unchanged.
 */
private object DefaultContentKey1 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
