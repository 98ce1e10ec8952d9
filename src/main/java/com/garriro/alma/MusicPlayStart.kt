/*
 * Fills the song queue and starts playback on a background thread. Once topUp has run, an empty
 * queue is filled from a seed list for the style, minus disliked songs, in shuffled order. Loading
 * is then marked done, and if no song is current, the queue head is played.
 */
package com.garriro.alma

import android.content.Context
import android.os.Handler

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

fun startMusicPlay(
    queue: SnapshotStateList<Song>,
    ctx: Context,
    style: String,
    fetching: AtomicBoolean,
    recent: MutableList<String>,
    song: MutableState<Song?>,
    loaded: MutableState<Boolean>,
    low: Int,
    liked: MutableState<Boolean>,
    confirming: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    scope: ColumnScope,
    player: ExoPlayer,
    main: Handler,
    recentMax: Int
) {
    thread {
        topUp(fetching, ctx, queue, style, recent, song)

        if (queue.isEmpty()) {
            val dis = DislikePrefs.all(ctx)
            val seed = Net.music(style)
            // Drop disliked songs; songs without an id are always kept
            val filtered = seed.filter { it.id.isBlank().let { no -> no || it.id !in dis } }
            queue.addAll(filtered.shuffled())
        }

        // Set even when the queue is still empty, so loading ends either way.
        loaded.value = true

        if (song.value == null && !queue.isEmpty()) {
            // The first song leaves the queue before it plays, so it is not picked again.
            val first = queue.removeAt(0)
            playSong(
                ctx, recent, queue, low, song, liked, confirming,
                buffering, scope, player, main, recentMax, fetching,
                style, first
            )
        }
    }
}
