package com.garriro.alma

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

/** [androidx.compose.runtime.DisposableEffect] üçün `onDispose` – TextToSpeech mühərrikini bağlayır. */
class SpeakerDisposable(
    private val engine: TextToSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        // After shutdown this engine cannot speak again and needs a new instance.
        engine.shutdown()
    }
}
