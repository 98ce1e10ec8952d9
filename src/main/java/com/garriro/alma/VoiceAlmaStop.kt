/*
 * Wraps the voice instance as a no-argument function that calls its stop method.
 */
package com.garriro.alma

private class VoiceAlmaStop(private val voiceAlma: VoiceAlma) : () -> Unit {
    override fun invoke() { voiceAlma.stop() }
}
