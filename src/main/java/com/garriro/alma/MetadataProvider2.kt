package com.garriro.alma

/**
 * Key is unused, so all entries share one metadata map.
 */
private class MetadataProvider2(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(key: Any) = metadata
}
