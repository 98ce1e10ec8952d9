package com.garriro.alma

/**
 * Returns the constructor map itself for any key, including unknown ones.
 */
private class MetadataProvider9(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(key: Any) = metadata
}
