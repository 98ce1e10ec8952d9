package com.garriro.alma

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

// The settings screen is a NavKey destination pushed onto the nav stack.
@Serializable
data object SettingsDest : NavKey
