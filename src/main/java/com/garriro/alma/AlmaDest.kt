package com.garriro.alma

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

// Navigation 3 key for Alma's screen.

@Serializable data object AlmaDest : NavKey
