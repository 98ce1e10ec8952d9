/*
 * Set the listener before play, and call release last.
 */
package com.garriro.alma.radio

interface RadioPlayer {
    fun play(url: String)

    fun stop()

    fun setListener(listener: (RadioState) -> Unit)

    fun release()
}
