/*
 * Returns one fixed metadata map, whatever key it is asked about.
 */
package com.garriro.alma

/**
 * Ignores the key; every call returns the map given at construction.
 */
private class MetadataProvider(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(key: Any) = metadata
}
