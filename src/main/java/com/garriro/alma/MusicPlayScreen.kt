/*
 * Plays one style's songs in turn. The composable keeps the queue, the recent ids, the history and
 * the UI flags in remembered state, hands them to a player listener and to startMusicPlay once,
 * and releases the player when the screen leaves. goNext and playSong run on worker threads: they
 * take the next queued song, record it, report it and post the actual player calls to a
 * main-thread Handler. topUp refills the queue when it falls to LOW, and an AtomicBoolean lets
 * only one fetch run at a time.
 */
package com.garriro.alma

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Queue length at which more songs are fetched. */
private const val LOW = 2
/** How many played ids are kept out of the next answers. */
private const val RECENT_MAX = 20

/** Plays a style's songs one after another, with like, dislike, next and the lyrics. */
@Composable
fun MusicPlayScreen(style: String, onBack: () -> Unit) = screen(onBack) {
    val ctx = LocalContext.current
    // Worker threads post every ExoPlayer call through this handler, because the player was built
    // on the main thread.
    val main = remember { Handler(Looper.getMainLooper()) }
    val player = remember { ExoPlayer.Builder(ctx).build() }
    val queue = remember { mutableStateListOf<Song>() }
    val recent = remember { mutableStateListOf<String>() }
    val history = remember { mutableStateListOf<Song>() }
    // Shared by every topUp caller across threads to mark a fetch in flight.
    val fetching = remember { AtomicBoolean(false) }
    val song = remember { mutableStateOf<Song?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val liked = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf(false) }
    val buffering = remember { mutableStateOf(false) }
    // The screen's ColumnScope receiver, passed on to the listener and to the helpers.
    val scope = this
    // The player is remembered, so this runs once per visit. The listener is added before playback
    // starts, so it sees the first events, and it is removed before the player is released.
    DisposableEffect(player) {
        val listener = MusicPlayListener(queue, fetching, ctx, style, recent, song, history, LOW,
            buffering, liked, confirming, scope, player, main, RECENT_MAX)
        player.addListener(listener)
        startMusicPlay(queue, ctx, style, fetching, recent, song, loaded, LOW, liked, confirming,
            buffering, scope, player, main, RECENT_MAX)
        onDispose { player.removeListener(listener); player.release() }
    }
    // goNext can block on the network or on another thread's fetch, so it runs on its own thread.
    // ended is true for a disliked song, false for a skip, and the explicit Unit makes the lambda
    // return Unit.
    val next = { ended: Boolean ->
        thread { goNext(queue, fetching, ctx, style, recent, song, history, LOW, liked, confirming,
            buffering, scope, player, main, RECENT_MAX, ended) }
        Unit
    }

    val current = song.value
    // Shows the song title; with no song, it shows a "no songs" message once loaded and a loading
    // text before that.
    val title = when {
        current != null -> current.title
        loaded.value -> "No hay canciones."
        else -> "Cargando…"
    }
    Text(title, color = alma.onBlue, fontSize = 32.sp, fontWeight = FontWeight.Bold)
    if (buffering.value) Text("Cargando la canción…", color = alma.muted, fontSize = 22.sp)
    if (current != null) {
        if (confirming.value) {
            Text("¿Quitar esta canción?", color = alma.ink, fontSize = 26.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The dislike is stored locally first, the server is told on its own thread, and
                // next(true) treats the song like one that ended.
                Button({
                    DislikePrefs.add(ctx, current.id)
                    thread { Net.dislike(current.id) }
                    next(true)
                }, Modifier.weight(1f)) { Text("Sí, quitar", fontSize = 22.sp) }
                OutlinedButton({ confirming.value = false }, Modifier.weight(1f)) { Text("No", fontSize = 22.sp) }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // toggle returns the new like state, and that drives the heart.
                Button({ liked.value = LikePrefs.toggle(ctx, current.id) }, Modifier.weight(1f)) {
                    Text(if (liked.value) "♥ Me gusta" else "♡ Me gusta", fontSize = 22.sp)
                }
                // Only swaps this row for the yes/no confirmation row; nothing is removed until
                // "Sí, quitar".
                OutlinedButton({ confirming.value = true }, Modifier.weight(1f)) { Text("No me gusta", fontSize = 22.sp) }
                Button({ next(false) }, Modifier.weight(1f)) { Text("Siguiente", fontSize = 22.sp) }
            }
        }
        // LyricsPanel extends ColumnScope, so its list can take the remaining height with weight.
        LyricsPanel(current, player)
    }
}

/** The current song's lyrics, switched on and off with [LyricsPrefs]; the synced line follows playback. */
@Composable
private fun ColumnScope.LyricsPanel(current: Song, player: ExoPlayer) {
    val ctx = LocalContext.current
    // Read from the prefs once per visit; the button then writes the flip to both state and prefs.
    var on by remember { mutableStateOf(LyricsPrefs.on(ctx)) }
    OutlinedButton({ on = !on; LyricsPrefs.set(ctx, on) }, Modifier.fillMaxWidth()) {
        Text(if (on) "Ocultar letra" else "Ver letra", fontSize = 22.sp)
    }
    // With lyrics hidden, nothing below is composed, so its fetch and polling effects leave
    // composition and stop.
    if (!on) return
    // Keyed on the song id, so a new song starts with no lyrics and no active line.
    var lyrics by remember(current.id) { mutableStateOf<Lyrics?>(null) }
    var active by remember(current.id) { mutableStateOf(-1) }
    LaunchedEffect(current.id) { lyrics = withContext(Dispatchers.IO) { Net.musicLyrics(current.id) } }
    val lines = lyrics?.lines.orEmpty()
    // Polls every 250 ms while the lyrics are synced. active is the last line whose ms is at or
    // before the position: with lines at 0, 5000 and 9000 ms and the position at 6200, it is 1,
    // and before the first stamp it is -1. A line with no ms never counts.
    LaunchedEffect(lyrics) {
        while (lyrics?.synced == true) {
            val pos = player.currentPosition
            active = lines.indexOfLast { (it.ms ?: Long.MAX_VALUE) <= pos }
            delay(250)
        }
    }
    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys join the index and the text, so repeated lyric lines still get distinct keys.
        items(lines.size, LyricsReaderKey({ i, l -> "$i ${l.text}" }, lines), LyricsReaderNoContentType(lines)) {
            LyricsReaderItem(lines, active)(this, it)
        }
    }
}

/** Refills [queue] from the server, once at a time, leaving out recent, queued and disliked songs. */
fun topUp(fetching: AtomicBoolean, ctx: Context, queue: SnapshotStateList<Song>, style: String,
          recent: List<String>, song: MutableState<Song?>) {
    // A fetch already in flight is waited for, so a next meanwhile still finds its songs.
    if (!fetching.compareAndSet(false, true)) { while (fetching.get()) Thread.sleep(10); return }
    // A caller that found a fetch running has already waited and returned above; only the caller
    // holding the flag gets here.
    try {
        // Recent, queued and current ids go to the server as the skip list, and the answer is
        // filtered against them again before it joins the queue.
        val skip = recent + queue.map { it.id } + listOfNotNull(song.value?.id)
        val more = Net.musicNext(style, LikePrefs.all(ctx).toList(), DislikePrefs.all(ctx).toList(), skip)
        queue.addAll(more.filter { s -> s.id !in skip })
    } finally {
        // Cleared even when the network call throws, so waiting callers leave their sleep loop and
        // later refills can run.
        fetching.set(false)
    }
}

/** Moves on to the next queued song, refilling the queue when it runs low; blocking. */
fun goNext(queue: SnapshotStateList<Song>, fetching: AtomicBoolean, ctx: Context, style: String,
           recent: MutableList<String>, song: MutableState<Song?>, history: MutableList<Song>, low: Int,
           liked: MutableState<Boolean>, confirming: MutableState<Boolean>, buffering: MutableState<Boolean>,
           scope: ColumnScope, player: ExoPlayer, main: Handler, recentMax: Int, ended: Boolean) {
    // Refills before taking a song once the queue is at or below low: with low 2 and two songs
    // queued, it fetches first.
    if (queue.size <= low) topUp(fetching, ctx, queue, style, recent, song)
    val next = queue.removeFirstOrNull()
    if (next == null) {
        // Nothing left: an ended or disliked song stops, leaving the player idle; a skip keeps the current one.
        if (ended) { song.value = null; main.post { player.stop() } }
        return
    }
    // The outgoing song goes into history only once a replacement exists.
    song.value?.let { history.add(it) }
    playSong(ctx, recent, queue, low, song, liked, confirming, buffering, scope, player, main,
        recentMax, fetching, style, next)
}

/** Makes [s] current: reports it, records it in recent, reads its like and plays it on [main]. */
fun playSong(ctx: Context, recent: MutableList<String>, queue: SnapshotStateList<Song>, low: Int,
             song: MutableState<Song?>, liked: MutableState<Boolean>, confirming: MutableState<Boolean>,
             buffering: MutableState<Boolean>, scope: ColumnScope, player: ExoPlayer, main: Handler,
             recentMax: Int, fetching: AtomicBoolean, style: String, s: Song) {
    // Recorded first, so a refill while the server is told can't bring this song back.
    recent.apply { remove(s.id); add(s.id); while (size > recentMax) removeAt(0) }
    // The id was just moved to the end of recent, which is trimmed from the front to recentMax;
    // with 20, a 21st id drops the oldest.
    song.value = s
    confirming.value = false
    // Reads the like from the prefs, so the heart shows this song's state and not the last one's.
    liked.value = s.id in LikePrefs.all(ctx)
    buffering.value = true
    // Reported from the calling worker thread, before playback is posted.
    Net.play(s.id)
    // setMediaItem replaces the current item, so the old song stops when the new one is prepared.
    main.post {
        player.setMediaItem(MediaItem.fromUri(s.url))
        player.prepare()
        player.play()
    }
    // Checked again after the song was taken, so the queue is topped up while this song plays.
    if (queue.size <= low) topUp(fetching, ctx, queue, style, recent, song)
}
