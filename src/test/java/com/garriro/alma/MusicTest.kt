/*
 * Plays the music screen end to end against the test backend while holding its ExoPlayer output.
 * Each AudioTrack written from a thread that was not alive when the test object was built is kept
 * in sounding, and its writer sleeps. A song therefore ends only when ends moves its track into
 * finishing or the test finishes. The tests read the current title as the screen's second text.
 */
package com.garriro.alma

import android.app.Activity
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.ExoPlayer
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    // ExoPlayer really plays the stand-in's songs here, but within a few ms of the looper's clock.
    // So the audio output holds every song of this test's players (not of earlier tests', playing
    // on older threads), until the test lets the one sounding play to its end.
    private val older = Thread.getAllStackTraces().keys
    private val sounding = ConcurrentHashMap.newKeySet<AudioTrack>()
    @Volatile private var finishing = emptySet<AudioTrack>()
    @Volatile private var done = false

    /**
     * The listener runs on the writing thread, so the sleep stalls that track's output. Tracks
     * from older threads pass straight through; the rest wait until finishing holds them or done
     * is set.
     */
    @Before fun holdSound() = ShadowAudioTrack.addAudioDataListener { t, _, _ ->
        if (Thread.currentThread() !in older) sounding += t
        while (t in sounding && t !in finishing && !done) Thread.sleep(5)
    }

    /**
     * Releases every held writer, so no playback thread stays asleep after the test.
     */
    @After fun freeSound() { done = true }

    /** Starts the app, taps Canciones and, among the server's styles, [style]. */
    private fun open(style: String): Activity {
        TestBackend.ensure()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitFor("home") { Ui.has(a, "Canciones") }
        Ui.click(a, "Canciones")
        Ui.waitFor("styles") { Ui.has(a, "Pasodobles") }
        // The first text is not a style, so it is dropped before comparing with the order the
        // server gives.
        assertEquals(listOf("Popurrí", "Copla", "Boleros", "Pasodobles"), Ui.texts(a).drop(1))
        Ui.click(a, style)
        return a
    }

    private fun Activity.playing(title: String) = Ui.waitFor(title) { Ui.texts(this).getOrNull(1) == title }

    private fun Activity.next(title: String) { Ui.click(this, "Siguiente"); playing(title) }

    /** Lets the song sounding now play to its end, then waits for [next]. */
    private fun Activity.ends(next: String) {
        Ui.waitFor("sound") { sounding.isNotEmpty() }
        // A snapshot: only tracks sounding now may end, and any track started for the next song is
        // held again.
        finishing = sounding.toSet()
        playing(next)
    }

    @Test
    fun stylesPlayLikeDislikeNextLyrics() {
        var a = open("Popurrí")
        Ui.waitFor("lyrics") { Ui.has(a, "Baja el río por el valle") }
        a.playing("Canción del río")
        Ui.click(a, "Ocultar letra")
        assertFalse(Ui.has(a, "Baja el río"))
        a.ends("Mi patio de macetas")
        // The button offers Ver letra again, so hiding the lyrics carried over to the next song.
        assertTrue(Ui.has(a, "Ver letra"))
        Ui.click(a, "Me gusta")
        assertTrue(Ui.has(a, "♥ Me gusta"))
        a.next("Luna de la sierra")
        Ui.click(a, "No me gusta")
        Ui.click(a, "Sí, quitar")
        // A confirmed dislike moves straight on to the next song.
        a.playing("Tarde de domingo")
        a.next("Carta sin remite")
        a.next("Café con azúcar")
        a.next("Paseo de la feria") // the first answer held six songs: the queue was refilled

        // After a restart the liked song comes first, liked; the disliked one is left out.
        a = open("Popurrí")
        a.playing("Mi patio de macetas")
        assertTrue(Ui.has(a, "♥ Me gusta") && Ui.has(a, "Ver letra"))
        // After the liked song the order resumes, skipping Luna de la sierra.
        a.next("Canción del río")
        a.next("Tarde de domingo")
    }

    @Test
    fun lastSongOfAStyle() {
        // Released in finally, so the backend thread waiting on it is freed even when the test
        // fails.
        val told = CountDownLatch(1) // the server hears of the songs played only at the end, as if slow
        // Requests to /api/music/play/ wait for the latch before being served; all other requests
        // are served at once.
        TestBackend.answering({ r, served -> if (r.path!!.startsWith("/api/music/play/")) told.await(); served.dispatch(r) }) {
            try {
                val a = open("Pasodobles")
                a.playing("Paseo de la feria")
                a.next("Olé mi pueblo")
                a.next("Banda de música")
                // Nothing left: a skip keeps the song, none skipped comes back; a confirmed dislike stops it.
                Ui.click(a, "Siguiente")
                // A few short rounds give a wrongly changed song time to show before the title is
                // checked.
                repeat(10) { Thread.sleep(30); Ui.settle(16) }
                assertEquals("Banda de música", Ui.texts(a)[1])
                Ui.click(a, "No me gusta")
                Ui.click(a, "Sí, quitar")
                Ui.waitFor("no song") { Ui.has(a, "No hay canciones.") }
            } finally {
                told.countDown()
            }
        }
    }

    /**
     * Calls goNext directly with an empty queue while a refill is marked in flight. A thread adds
     * one song after 200 ms and only then clears fetching, so the title can be Olé mi pueblo only
     * if goNext waited.
     */
    @Test
    fun nextWaitsForARefillInFlight() {
        TestBackend.ensure()
        val ctx = RuntimeEnvironment.getApplication()
        val queue = mutableStateListOf<Song>()
        val fetching = AtomicBoolean(true)
        thread { Thread.sleep(200); queue += Song("Olé mi pueblo", "", "pasodoble-2"); fetching.set(false) }
        val song = mutableStateOf<Song?>(Song("Paseo de la feria", "", "pasodoble-1"))
        // A ColumnScope whose every method returns null, enough to fill that parameter.
        val scope = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ColumnScope::class.java)) { _, _, _ -> null } as ColumnScope
        goNext(queue, fetching, ctx, "pasodoble", mutableListOf(), song, mutableListOf(), 2, mutableStateOf(false),
            mutableStateOf(false), mutableStateOf(false), scope, ExoPlayer.Builder(ctx).build(), Handler(Looper.getMainLooper()), 20, false)
        assertEquals("Olé mi pueblo", song.value?.title)
    }
}
