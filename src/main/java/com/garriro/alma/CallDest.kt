package com.garriro.alma

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Destino de navegación de la pantalla de llamada. */
@Serializable
data object CallDest : NavKey
