package com.garriro.alma

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

/** The `onDispose` of an [androidx.compose.runtime.DisposableEffect]: shuts the TextToSpeech engine down. */
class SpeakerDisposable(
    private val engine: TextToSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        // After shutdown this engine cannot speak again and needs a new instance.
        engine.shutdown()
    }
}
