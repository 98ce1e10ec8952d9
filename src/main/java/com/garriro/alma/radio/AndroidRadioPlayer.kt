/*
 * Plays stream URLs on a Media3 ExoPlayer and reports progress to one listener as RadioState
 * values. Player callbacks map buffering, playing and errors to states, while play and stop send
 * CONNECTING and IDLE directly.
 */
package com.garriro.alma.radio

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer

class AndroidRadioPlayer(context: Context) : RadioPlayer {

    /**
     * Playback begins once 5 s is buffered, at first or after a stall, then keeps 30 to 60 s
     * ahead; the wake mode keeps the device and Wi-Fi awake while playing.
     */
    private val player = ExoPlayer.Builder(context)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(30_000, 60_000, 5_000, 5_000)
                .build()
        )
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            /* handleAudioFocus= */ true
        )
        .build()
        .apply { setWakeMode(C.WAKE_MODE_NETWORK) }

    /**
     * Null until setListener is called, so states raised before then are dropped; a later call
     * replaces the earlier listener.
     */
    private var listener: ((RadioState) -> Unit)? = null

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Leaving the playing state (the stream ended, audio focus lost) reports IDLE; a
                // stall reports CONNECTING and an error ERROR below.
                if (isPlaying) listener?.invoke(RadioState.LIVE)
                else if (player.playbackState != Player.STATE_BUFFERING && player.playerError == null)
                    listener?.invoke(RadioState.IDLE)
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // READY and ENDED send nothing here; LIVE and IDLE come from onIsPlayingChanged.
                if (playbackState == Player.STATE_BUFFERING) {
                    listener?.invoke(RadioState.CONNECTING)
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                listener?.invoke(RadioState.ERROR)
            }
        })
    }

    override fun setListener(listener: (RadioState) -> Unit) {
        this.listener = listener
    }

    override fun play(url: String) {
        listener?.invoke(RadioState.CONNECTING)
        // setMediaItem replaces any current stream, so calling play while live switches stations.
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }

    override fun stop() {
        player.stop()
        // With the item cleared, nothing resumes until play sets a new URL.
        player.clearMediaItems()
        // Sent by hand, because the listener above reports IDLE only when playing stops.
        listener?.invoke(RadioState.IDLE)
    }

    override fun release() {
        player.release()
    }
}
