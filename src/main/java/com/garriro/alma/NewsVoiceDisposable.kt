/*
 * Frees the MediaPlayer held in shared Compose state when its effect leaves composition.
 */
package com.garriro.alma

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** The `onDispose` of an [androidx.compose.runtime.DisposableEffect]: releases the MediaPlayer. */
class NewsVoiceDisposable(
    private val player: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        player.value?.release()
        // Clearing the state makes a repeated dispose skip release and leaves no released player
        // reachable.
        player.value = null
    }
}
