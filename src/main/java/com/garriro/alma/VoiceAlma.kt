package com.garriro.alma

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * The hands-free voice loop between the person and Alma, driven by the
 * [Command] vocabulary:
 *
 *   listen   -> Android SpeechRecognizer
 *   command  -> parsed by [Command]; actions run on the UI thread
 *   question -> LLM chat session (Llm.chat), with a fallback reply when none is available
 *   speak    -> Android TextToSpeech
 *   loop     -> when TTS finishes, return to listening
 *
 * Routing:
 *   - proximity puts the sound on the earpiece when the phone is held near an
 *     ear and on the speakerphone when it's set down
 *   - the beep is muted at the OS level during listening, then restored when
 *     Alma speaks
 */
class VoiceAlma(
    /** The hosting activity: a Context for the recognizer and a handler for UI. */
    private val activity: ComponentActivity,
    private val onOpen: (Command.Screen) -> Unit = {},
) : SensorEventListener {

    private val audio: AudioManager? = activity.getSystemService(AudioManager::class.java)
    private val sensors: SensorManager? = activity.getSystemService(SensorManager::class.java)
    private val proximity = sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    private var active = false
    private var tts: TextToSpeech? = null
    private var recognizer: SpeechRecognizer? = null
    private var chat: Llm.Chat? = null

    // The action a yes/no is being asked about, held while we wait for an answer.
    @Volatile private var pending: Command.Action? = null

    /** Prepare the recognizer and voice; no microphone is opened until start(). */
    fun init() {
        tts = TextToSpeech(activity) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.tune("es-ES")
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onDone(utteranceId: String?) {
                        // Only utterances queued by say() carry the "alma" id, so only Alma's own
                        // speech reopens the microphone. onDone arrives off the main thread, and
                        // the recognizer is driven from the main thread, hence runOnUiThread.
                        if (active && utteranceId == "alma") {
                            activity.runOnUiThread { listen() }
                        }
                    }
                    override fun onError(utteranceId: String?) {}
                    override fun onStart(utteranceId: String?) {}
                })
            }
        }

        if (SpeechRecognizer.isRecognitionAvailable(activity)) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity).also {
                it.setRecognitionListener(listener)
            }
        }
    }

    fun start() {
        if (active) return
        if (recognizer == null) {
            Toast.makeText(activity, "El reconocimiento de voz no está disponible.", Toast.LENGTH_SHORT).show()
            return
        }
        active = true
        // Each start() begins a fresh conversation; the model is created lazily by session().
        chat = null

        // Communication mode lets the speakerphone switch and the voice-call stream govern output;
        // resetRoute() puts back MODE_NORMAL.
        runCatching { audio?.mode = AudioManager.MODE_IN_COMMUNICATION }
        // Starts on the speakerphone until the sensor reports near.
        routeSpeaker(front = true)
        if (proximity != null) {
            sensors?.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL)
        }

        // The greeting's onDone starts the first listen(), so this line starts the loop.
        say(Assistant.greeting(activity))
    }

    fun stop() {
        if (!active) return
        active = false
        // Cleared so a "yes" after a restart can't confirm an action held from the previous
        // session.
        pending = null
        // Waits for an answer in progress, so the session isn't closed while the model uses it.
        synchronized(this) { chat?.close(); chat = null }
        muteBeep(false)
        sensors?.unregisterListener(this)
        resetRoute()
        // stop() only cancels, keeping the recognizer and voice for a later start(); shutdown()
        // destroys them.
        runCatching { recognizer?.cancel() }
        runCatching { tts?.stop() }
    }

    // ── Audio routing: earpiece near the ear, speakerphone when set down ──

    private fun routeSpeaker(front: Boolean) {
        val audio = audio ?: return
        runCatching { audio.isSpeakerphoneOn = front }
        // Full volume on the speakerphone, a softer level at the ear.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        // With a maximum of 15 the earpiece gets 9. With a maximum of 1, 0.6 truncates to 0 and is
        // raised to 1, so the earpiece is never set to silence.
        val target = if (front) max else (max * 0.6f).toInt().coerceAtLeast(1)
        runCatching { audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0) }
    }

    private fun resetRoute() {
        val audio = audio ?: return
        runCatching { audio.isSpeakerphoneOn = false }
        runCatching { audio.mode = AudioManager.MODE_NORMAL }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active || event.sensor.type != Sensor.TYPE_PROXIMITY) return
        // A reading below the sensor's maximum range counts as near. For example, with a maximum
        // of 5.0, a reading of 0 routes to the earpiece and a reading of 5.0 routes to the
        // speakerphone.
        val near = event.values[0] < (proximity?.maximumRange ?: Float.MAX_VALUE)
        routeSpeaker(front = !near)   // near -> earpiece; set down -> speakerphone
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    // ── Mute the recognizer's beep while listening ──

    private val beepStreams = intArrayOf(
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_NOTIFICATION,
    )

    private fun muteBeep(mute: Boolean) {
        val dir = if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        beepStreams.forEach { runCatching { audio?.adjustStreamVolume(it, dir, 0) } }
    }

    // ── Speaking ──

    private fun say(text: String) {
        // listen() muted these streams, so they are restored before every reply; the mute lasts
        // only while listening.
        muteBeep(false)
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alma")
    }

    private fun listen() {
        // Quiet the start-of-listening beep before the mic opens.
        muteBeep(true)
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
        recognizer?.startListening(intent)
    }

    /** The recognizer runs on the main thread; route off it since parsing may touch storage. */
    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle) {
            if (!active) return
            val said = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            // An empty result restarts listening directly, without speaking, so no onDone arrives
            // to do it.
            if (said.isBlank()) { listen(); return }   // heard nothing, keep listening
            thread { route(said) }
        }

        override fun onError(error: Int) {
            if (!active) return
            // No speech or no match: keep listening rather than dropping out of hands-free.
            if (error == SpeechRecognizer.ERROR_NO_MATCH ||
                error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
            ) {
                listen()
            } else {
                // Any other error leaves hands-free mode, restoring routing and volume through
                // stop().
                stop()
            }
        }

        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    // ── Instrumented tests: drive one utterance through the loop ──

    // Runs the same parser, confirmations and action handling the voice loop
    // uses, for a single utterance.
    fun injectForTest(said: String) {
        // Sets active without start(), so no audio routing, recognizer check or greeting happens.
        active = true
        thread { route(said) }
    }

    // ── The brain: an LLM, plus safe action wiring ──

    // One chat session per start(), so the model keeps the conversation in its
    // context. Null while no model is available.
    private fun session(): Llm.Chat? {
        // When Llm.available is false this stays null and route() answers with
        // Assistant.fallback(). None is made after stop(): nothing would close it.
        if (chat == null && Llm.available && active) {
            chat = Llm.chat(Assistant.SYS)
        }
        return chat
    }

    // Parse the utterance first, so confirmations and explicit commands stay
    // deterministic and safe. Anything that isn't a command is a question or chat:
    // answer with the LLM, grounded through Assistant. Background thread (the
    // parse touches storage and may run the LLM).
    private fun route(said: String) {
        // A command may be waiting on a yes/no; a yes answer confirms it.
        pending?.let { held -> pending = null; if (Command.isYes(said)) { act(held); return } }

        val people = RosterStore.contacts.map { Command.Person(it.name, it.phone) }
        when (val o = Command.parse(said, people)) {
            is Command.Outcome.Confirm -> {   // risky: ask before you act
                pending = o.action
                // Re-checked on the main thread because stop() may have run while route() was
                // working in the background.
                activity.runOnUiThread { if (active) say(o.prompt) }
            }
            is Command.Outcome.Act -> act(o.action, spoken = o.say)
            Command.Outcome.None -> {
                // Not a command: counsel and companionship.
                // Held while the model answers, against stop() and shutdown() closing the session.
                val text = synchronized(this) { session()?.say(Assistant.ground(said)) } ?: Assistant.fallback()
                Assistant.remember(said)
                activity.runOnUiThread { if (active) say(text) }
            }
        }
    }

    // Carry out a confident command on the main thread.
    private fun act(action: Command.Action, spoken: String? = null) {
        activity.runOnUiThread {
            // Checked here too, since stop() may run between posting and execution.
            if (!active) return@runOnUiThread
            when (action) {
                is Command.Action.Call -> {
                    say("Llamando a ${action.name}.")
                    placeCall(listOf(action.phone))
                }
                Command.Action.Sos -> sos()
                is Command.Action.Open -> {
                    // Spoken before onOpen so the reply starts before the screen changes.
                    if (spoken != null) say(spoken)
                    onOpen(action.screen)
                }
                is Command.Action.Say -> say(action.text)
            }
        }
    }

    /** Call the numbers in turn through CallManager's cascade. */
    private fun placeCall(numbers: List<String>) {
        if (numbers.isEmpty()) { say("No hay nadie a quien llamar."); return }
        // Permission is checked at each call; without it Alma says so instead of dialing.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED
        ) CallManager.beginCascade(activity, numbers)
        else say("No puedo llamar ahora.")
    }

    // Help-me-now: call the starred contacts; the SOS contact leads if set.
    private fun sos() {
        val all = RosterStore.contacts.filter { it.starred }
        // Only starred contacts are called. The first one marked sos leads, followed by the
        // starred contacts not marked sos; starred A, B(sos), C calls B, A, C. With no sos contact
        // the starred order is kept.
        val ordered = all.firstOrNull { it.sos }?.let { top ->
            listOf(top.phone) + all.filter { !it.sos }.map { it.phone }
        } ?: all.map { it.phone }
        // No starred contacts means nobody to call.
        if (ordered.isEmpty()) { say("No hay nadie a quien pedir ayuda."); return }
        say("Pido ayuda.")
        placeCall(ordered)
    }

    // Free the recognizer, chat session and voice engine.
    fun shutdown() {
        // Unlike stop(), this runs even when inactive and releases the recognizer and voice for
        // good.
        active = false
        pending = null
        synchronized(this) { chat?.close(); chat = null }
        muteBeep(false)
        sensors?.unregisterListener(this)
        resetRoute()
        runCatching { recognizer?.destroy() }
        runCatching { tts?.shutdown() }
    }
}
