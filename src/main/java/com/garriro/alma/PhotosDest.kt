package com.garriro.alma

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Navigation key, serializable so the back stack can save and restore it. */
@Serializable
data object PhotosDest : NavKey
