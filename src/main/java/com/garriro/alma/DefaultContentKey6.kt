package com.garriro.alma

import androidx.navigation3.runtime.defaultContentKey

/**
 * Stateless singleton; result depends only on the key given to defaultContentKey.
 */
private object DefaultContentKey6 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
