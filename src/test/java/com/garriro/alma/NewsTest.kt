/*
 * Opens Prensa from the home screen and checks each kind of item. One item has a picture, one is
 * read aloud by TextToSpeech, and one plays the backend's audio through MediaPlayer. A second test
 * expects the failure text when every request is cut.
 */
package com.garriro.alma

import android.media.MediaPlayer
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private fun openNews() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
        Ui.waitFor("home") { Ui.has(a, "Prensa") }
        Ui.click(a, "Prensa")
    }

    @Test
    fun newsWithPicturesAudioAndVoice() {
        TestBackend.ensure()
        val players = ArrayList<MediaPlayer>()
        // Collects every MediaPlayer created, so the one the news screen makes can be inspected.
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        // MediaInfo(1500, 0) makes every url play for 1.5 s and prepare with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1500, 0) } // the device's player, for any url
        val a = openNews()
        Ui.waitFor("the news with a picture") {
            Ui.nodes(a).any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Fiesta mayor en la plaza") }
        }
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        Ui.click(a, "Llega el buen tiempo")
        // The spoken text is the title followed by the body, joined by a full stop.
        assertEquals("Llega el buen tiempo. Esta semana sube la temperatura. Conviene beber agua y pasear por la mañana.",
            voice.lastSpokenText)
        Ui.click(a, "Fiesta mayor en la plaza")
        val audio = shadowOf(players.single())
        assertEquals(DataSource.toDataSource(Backend.http + "/news/audio/es-fiesta"), audio.dataSource)
        // Starting the audio stops the voice.
        assertTrue(audio.state == State.STARTED && voice.isStopped)
        Ui.click(a, "Volver")
        // Leaving the screen releases the player and shuts the voice down.
        assertTrue(audio.state == State.END && voice.isShutdown)
    }

    @Test
    fun serverDown() = TestBackend.answering({ _, _ -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }) {
        val a = openNews()
        Ui.waitFor("the failure said") { Ui.has(a, "No se pueden cargar las noticias.") }
    }
}
