/*
 * Wraps the voice instance as a no-argument function that calls its start method.
 */
package com.garriro.alma

private class VoiceAlmaStart(private val voiceAlma: VoiceAlma) : () -> Unit {
    override fun invoke() { voiceAlma.start() }
}
