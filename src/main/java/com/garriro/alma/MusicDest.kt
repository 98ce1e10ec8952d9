/*
 * Serializable navigation key for a destination that carries no arguments.
 */
package com.garriro.alma

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object MusicDest : NavKey
