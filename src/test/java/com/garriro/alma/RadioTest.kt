/*
 * Checks the radio screen and its player under Robolectric. One test taps a station whose stream
 * cannot connect, stops it, and leaves the screen while counting playback threads. The other plays
 * a short stream from the local test backend and watches the states reported to the listener.
 */
package com.garriro.alma

import com.garriro.alma.radio.AndroidRadioPlayer
import com.garriro.alma.radio.RadioState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    /**
     * Counts alive threads with this name, so releasing a player shows as one fewer.
     */
    private fun players() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }

    @Test
    fun stationsConnectFailStopAndBack() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitFor("home") { Ui.has(a, "Ràdio") }
        Ui.click(a, "Ràdio")
        val idle = Ui.texts(a)
        // After one leading text, each station gives its name and then one more text. Dropping the
        // first and keeping even indexes therefore leaves only the names.
        assertEquals(listOf("Catalunya Ràdio", "Catalunya Informació", "Catalunya Música", "iCat"), idle.drop(1).filterIndexed { i, _ -> i % 2 == 0 })
        Ui.click(a, "iCat")
        assertTrue(Ui.has(a, "Conectando…"))
        // No host name resolves on this machine, so the stream can't be reached.
        Ui.waitFor("the failure") { Ui.has(a, "No se puede conectar") }
        Ui.click(a, "iCat") // a tap on the station playing stops it
        assertEquals(idle, Ui.texts(a))
        val open = players()
        Ui.click(a, "Volver")
        // Compared with the count taken just before leaving.
        Ui.waitFor("the player released") { players() == open - 1 }
        assertTrue(Ui.has(a, "Canciones"))
    }

    /** A stream that the server ends stops being live: the screen is told it stopped. */
    @Test
    fun aStreamThatEndsIsNoLongerLive() {
        TestBackend.ensure()
        val states = mutableListOf<RadioState>()
        val player = AndroidRadioPlayer(RuntimeEnvironment.getApplication())
        player.setListener { states += it }
        player.play("${Backend.http}/news/audio/es-fiesta")
        Ui.waitFor("the end of the stream") { states.lastOrNull() == RadioState.IDLE }
        assertTrue("$states", RadioState.LIVE in states)
        player.release()
    }
}
