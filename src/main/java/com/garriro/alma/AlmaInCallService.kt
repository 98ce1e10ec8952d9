package com.garriro.alma

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.PowerManager
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

/**
 * Servicio in-call: el sistema lo enlaza cuando hay una llamada. Muestra
 * nuestra pantalla de llamada y lo desliga al colgar.
 *
 * Mientras hay una llamada activa, el audio va por el altavoz si el sensor de
 * proximidad está libre, y por el auricular en cuanto se acerca a la oreja.
 */
class AlmaInCallService : InCallService(), SensorEventListener {

    private val sensors by lazy { getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    private val proximity by lazy { sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) }
    private val audio by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private val power by lazy { getSystemService(Context.POWER_SERVICE) as PowerManager }

    /** Bloqueo de proximidad del sistema mientras hay alguna llamada: apaga la
     *  pantalla al acercar el móvil a la oreja. */
    private val screenOffLock: PowerManager.WakeLock by lazy {
        power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "alma:incall-proximity")
    }

    private var listening = false
    /**
     * Keeps each call's own callback so onCallRemoved can unregister exactly the one registered
     * for it.
     */
    private val callbacks = HashMap<Call, Call.Callback>()

    override fun onCallAdded(call: Call) {
        CallManager.onCallAdded(call)
        startActivity(Intent(this, InCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        // En cada cambio de estado se decide altavoz/oído y si se escucha el
        // sensor de proximidad.
        val callback = object : Call.Callback() {
            override fun onStateChanged(c: Call, state: Int) {
                // Fuera del estado activo se vuelve al manos libres.
                if (state != Call.STATE_ACTIVE) defaultToSpeaker()
                // Sensor listening follows every state change. It starts once any call is active
                // and stops when none is.
                syncProximity()
            }
        }
        call.registerCallback(callback)
        callbacks[call] = callback

        // The lock comes first. The speaker is set before the sensor check, so a new call starts
        // hands-free until the sensor reports near.
        syncScreenOffLock()
        defaultToSpeaker()
        syncProximity()
    }

    override fun onCallRemoved(call: Call) {
        CallManager.onCallRemoved(call)
        // remove returns null for a call that was never added, so nothing is unregistered twice.
        callbacks.remove(call)?.let { call.unregisterCallback(it) }
        syncScreenOffLock()
        syncProximity()
    }

    /** Adquiere el bloqueo de apagado por proximidad si hay alguna llamada y
     *  lo suelta en cuanto no haya ninguna. Antes se comprueba con
     *  <code>isWakeLockLevelSupported</code> que el dispositivo lo soporte. */
    private fun syncScreenOffLock() {
        // The lock is held only while there is a call and the device supports proximity
        // screen-off; otherwise it is released.
        val shouldHold = calls.isNotEmpty() &&
            power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
        // On release, RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the object
        // moves away from the sensor.
        if (shouldHold && !screenOffLock.isHeld) screenOffLock.acquire()
        else if (!shouldHold && screenOffLock.isHeld) screenOffLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
    }

    /** Pasa a manos libres y sube el volumen de llamada al máximo. */
    private fun defaultToSpeaker() {
        // Route and volume failures are swallowed so the rest of the call handling still runs.
        runCatching { setAudioRoute(CallAudioState.ROUTE_SPEAKER) }
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        runCatching { audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0) }
    }

    /** Escucha la proximidad solo si hay una llamada ACTIVA; si no, deja de escucharla. */
    private fun syncProximity() {
        val hasActive = calls.any { it.state == Call.STATE_ACTIVE }
        when {
            // The listening flag prevents a second registration. Without a proximity sensor the
            // audio stays on the speaker.
            hasActive && !listening && proximity != null -> {
                sensors.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL)
                listening = true
            }
            !hasActive && listening -> {
                sensors.unregisterListener(this)
                listening = false
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_PROXIMITY) return
        // Near means a reading below the sensor's maximum range. With no sensor the threshold is
        // Float.MAX_VALUE, so any finite reading counts as near.
        val near = event.values[0] < (proximity?.maximumRange ?: Float.MAX_VALUE)
        runCatching { setAudioRoute(if (near) CallAudioState.ROUTE_EARPIECE else CallAudioState.ROUTE_SPEAKER) }
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        // The earpiece gets 60% of max, never 0. For example, max 7 gives 4, and max 1 gives 0.6,
        // which is raised to 1.
        val vol = if (near) (max * 0.6f).toInt().coerceAtLeast(1) else max
        runCatching { audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, 0) }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
