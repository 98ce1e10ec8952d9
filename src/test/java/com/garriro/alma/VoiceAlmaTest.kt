/*
 * Drives the voice assistant through a whole conversation under Robolectric. Seeded favourites,
 * granted call and microphone permissions and a registered recognition service let MainActivity
 * create a speech recognizer and text-to-speech engine whose shadows the test controls. Each turn
 * injects a recognition result and waits for one of the allowed replies, while dialed() shows
 * which calls were placed. The Llm engine field is cleared by reflection and restored afterwards;
 * the second test checks that stopping mid-answer leaves no chat session.
 */
package com.garriro.alma

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.RecognitionService
import android.speech.SpeechRecognizer.RESULTS_RECOGNITION
import android.speech.tts.TextToSpeech
import androidx.core.os.bundleOf
import java.io.File
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceAlmaTest {
    /** Alma's tile, then a conversation through the recognizer and the voice, then leaving. */
    @Test
    fun talkWithAlma() {
        val app = RuntimeEnvironment.getApplication()
        // Two favourites, with the second matching the SOS number that the help request dials
        // below. commit writes synchronously, before the activity starts.
        app.getSharedPreferences("alma", 0).edit().putString("roster_snapshot", """{"control_active":false,"sos":"600333444",
            "favorites":[{"name":"Ana García","phone":"600111222","sos":false},{"name":"Luis","phone":"600333444","sos":true}],"last_seq":1}""").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO)
        // Makes a recognition service resolvable, which SpeechRecognizer's availability check
        // looks for.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "Rec" } })
        TestBackend.ensure()
        // Emptied so the photos screen opens with its no-photos text.
        Photos.received.clear()
        // No model at first; restored afterwards for the other tests.
        val llm = Llm::class.java.getDeclaredField("engine").apply { isAccessible = true }
        val model = llm.get(Llm)
        llm.set(Llm, null)
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val voice = ShadowTextToSpeech.getLastTextToSpeechInstance()
            val tts = shadowOf(voice)
            // Reports a successful init through the listener the shadow captured, so the engine
            // counts as ready to speak.
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            // The last recognizer intent already answered; a new intent object means the app is
            // listening again.
            var heard: Intent? = null
            fun say(said: String, vararg reply: String) {
                Ui.waitFor("listening") { rec.lastRecognizerIntent.let { it != null && it !== heard } }
                heard = rec.lastRecognizerIntent
                // Cleared so a reply equal to an earlier one still registers as new.
                tts.clearLastSpokenText()
                rec.triggerOnResults(bundleOf(RESULTS_RECOGNITION to arrayListOf(said)))
                Ui.waitFor(reply[0]) { tts.lastSpokenText in reply }
            }

            Ui.waitFor("home") { Ui.has(a, "Llamar") }
            Ui.click(a, "Alma")
            Ui.waitFor("greeting") { tts.lastSpokenText == "Hola, me llamo Alma. ¿Cómo estás?" }
            say("llama a ana", "¿Llamo a Ana?")
            // Naming the person only asks for confirmation; nothing is dialed until the answer is
            // yes.
            assertEquals(listOf<String>(), dialed())
            say("sí", "Llamando a Ana.")
            assertEquals(listOf("600111222"), dialed())
            say("¡Socorro!", "¿Llamo para pedir ayuda?")
            assertEquals(listOf<String>(), dialed())
            say("sí", "Pido ayuda.")
            assertEquals(listOf("600333444"), dialed())

            val es = Locale.forLanguageTag("es-ES")
            val now = LocalDateTime.now()
            // Two accepted replies cover the minute turning during the turn: at 9:59 both "Son las
            // 9:59." and "Son las 10:00." pass, since the minute is zero-padded and the hour is
            // not.
            say("¿Qué hora es?", *listOf(now, now.plusMinutes(1)).map { "Son las ${it.hour}:%02d.".format(it.minute) }.toTypedArray())
            // The same for the day turning over at midnight between asking and answering.
            say("¿Qué día es hoy?", *listOf(now, now.plusDays(1)).map {
                "Hoy es ${it.dayOfWeek.getDisplayName(TextStyle.FULL, es)} ${it.dayOfMonth} de ${it.month.getDisplayName(TextStyle.FULL, es)}."
            }.toTypedArray())

            // Remembered by the fallback, then recalled into what the model (the stand-in names the longest word) is told.
            say("Mi nieta Carlota estudia odontopediatría", "Estoy aquí contigo. Cuéntame más.")
            // The file exists before Llm.init runs, so the next answer can come from an engine
            // instead of the fallback.
            File(app.filesDir, "alma-llm.gguf").writeText("model")
            Llm.init(app)
            say("¿Qué estudia Carlota?", "Entiendo. Me hablas de odontopediatría.")

            // Each opens its screen, which ends the conversation; coming back greets again.
            for ((said, line, shown) in listOf<Triple<String, String, () -> Boolean>>(
                Triple("las noticias", "Aquí tienes las noticias.") { ShadowTextToSpeech.getLastTextToSpeechInstance() !== voice },  // its reader
                Triple("pon la radio", "Pongo la radio.") { Ui.has(a, "Catalunya Ràdio") },
                Triple("pon música", "Pongo música.") { Ui.has(a, "Siguiente") },
                Triple("mis fotos", "Aquí tienes tus fotos.") { Ui.has(a, "Todavía no hay fotos.") })) {
                say(said, line)
                // The conversation view must be gone and the target screen shown before going
                // back.
                Ui.waitFor(said) { !Ui.has(a, "Habla conmigo") && shown() }
                Ui.click(a, "Volver")
                // Coming back from the target screen returns to the conversation, which greets
                // again.
                Ui.waitFor("again") { tts.lastSpokenText == "Hola otra vez. ¿Cómo estás?" }
            }

            // This Volver leaves the conversation itself.
            Ui.click(a, "Volver")
            Ui.waitFor("left") { !Ui.has(a, "Habla conmigo") }
            assertTrue(tts.isStopped)
            tts.clearLastSpokenText()
            // A late recognition result after leaving must go unanswered. settle(500) runs 32
            // steps, 512 ms of looper time, with nothing spoken.
            rec.triggerOnResults(bundleOf(RESULTS_RECOGNITION to arrayListOf("¿Qué hora es?")))
            Ui.settle(500)
            assertEquals(null, tts.lastSpokenText)
        } finally {
            llm.set(Llm, model)
        }
    }

    /** Stopped while a question is being answered: no model session is left open after the stop. */
    @Test
    fun noSessionOutlivesStop() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "alma-llm.gguf").writeText("model")
        Llm.init(app)
        // Built directly on a fresh activity, without going through the Alma tile.
        val voice = VoiceAlma(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        voice.injectForTest("¿Qué tal el día?")
        // Called right after the question is injected, so the stop lands while the answer is being
        // produced.
        voice.stop()
        // Real-time wait so background work can react to the stop before chat is read.
        Thread.sleep(500)
        assertEquals(null, VoiceAlma::class.java.getDeclaredField("chat").apply { isAccessible = true }.get(voice))
    }
}
