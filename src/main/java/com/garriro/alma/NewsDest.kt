package com.garriro.alma

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Navigation key for the news screen. */
@Serializable internal data object NewsDest : NavKey
