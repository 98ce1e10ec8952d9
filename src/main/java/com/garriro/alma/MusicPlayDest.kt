/*
 * Serializable navigation key whose destination carries a single style string.
 */
package com.garriro.alma

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class MusicPlayDest(val style: String) : NavKey
