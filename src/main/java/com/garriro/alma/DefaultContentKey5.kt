package com.garriro.alma

import androidx.navigation3.runtime.defaultContentKey

/**
 * Same mapping as the other DefaultContentKey objects: key passed to defaultContentKey.
 */
private object DefaultContentKey5 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
