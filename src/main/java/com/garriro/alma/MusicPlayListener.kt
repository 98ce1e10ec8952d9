/*
 * Player listener that clears the buffering flag when playback starts and moves to the next song
 * when a track ends. Its fields are the shared queue, history and UI state, held only to be passed
 * on to goNext.
 */
package com.garriro.alma

import android.content.Context
import android.os.Handler

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

class MusicPlayListener(
    private val queue: SnapshotStateList<Song>,
    private val fetching: AtomicBoolean,
    private val ctx: Context,
    private val style: String,
    private val recent: MutableList<String>,
    private val song: MutableState<Song?>,
    private val history: MutableList<Song>,
    private val low: Int,
    private val buffering: MutableState<Boolean>,
    private val liked: MutableState<Boolean>,
    private val confirming: MutableState<Boolean>,
    private val scope: ColumnScope,
    private val player: ExoPlayer,
    private val main: Handler,
    private val recentMax: Int,
) : Player.Listener {
    /**
     * Only true clears the flag, so a pause leaves buffering unchanged.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) buffering.value = false }
    override fun onPlaybackStateChanged(state: Int) {
        // Every state other than STATE_ENDED is ignored. goNext runs on a new thread each time, so
        // this player callback never waits for it.
        if (state == Player.STATE_ENDED) thread { goNext(queue, fetching, ctx, style, recent, song, history, low, liked, confirming,
            buffering, scope, player, main, recentMax, true) }
    }
}
