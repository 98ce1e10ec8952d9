/*
 * Compose effect result whose dispose call runs the supplied stop callback.
 */
package com.garriro.alma

import androidx.compose.runtime.DisposableEffectResult

class AlmaScreenOnDispose(private val onStop: () -> Unit) : DisposableEffectResult {
            override fun dispose() { onStop() }
        }
