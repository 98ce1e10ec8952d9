package com.garriro.alma

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.concurrent.thread

/**
 * Estado de la llamada en curso, observable desde Compose.
 * [beginCascade]/[redirect] inician llamadas; [AlmaInCallService] informa con
 * [onCallAdded]/[onCallRemoved], y [answer]/[hangup] actúan sobre la llamada actual.
 */
object CallManager {
    val inCall: MutableState<Boolean> = mutableStateOf(false)
    val ringing: MutableState<Boolean> = mutableStateOf(false)
    val active: MutableState<Boolean> = mutableStateOf(false)
    /** Nombre/teléfono de quien se está llamando/recibiendo, si se conoce. */
    val callee: MutableState<String?> = mutableStateOf(null)
    /** Foto de la agenda de [callee], si esa persona la guarda en Contactos. */
    val calleePhoto: MutableState<Bitmap?> = mutableStateOf(null)

    /**
     * The call that the UI state and answer/hangup act on; each onCallAdded replaces it.
     */
    private var current: Call? = null
    private val queue = ArrayDeque<String>()
    /** Llegó a STATE_ACTIVE en esta llamada (o ya entró así): colgar
     *  es fin de verdad, no "saltar al siguiente de la cola". */
    private var connected = false
    /** Ya procesada una desconexión para esta llamada: evita avanzar la cola
     *  dos veces por la misma llamada. */
    private var handledDisconnect = false
    private val main = Handler(Looper.getMainLooper())
    private var appContext: Context? = null

    fun init(ctx: Context) { appContext = ctx.applicationContext }

    /** Marca una lista de números en cascada: si uno no llega a conectar,
     *  pasa al siguiente. */
    fun beginCascade(ctx: Context, numbers: List<String>) {
        // Replaces any pending cascade. An empty list places no call.
        queue.clear()
        queue.addAll(numbers)
        placeNext(ctx)
    }

    /** Cuelga la llamada actual y, pasados 600 ms, llama al número indicado. */
    fun redirect(ctx: Context, number: String) {
        queue.clear()
        // Marks the call as connected, so its disconnect ends the sequence instead of dialing from
        // the queue.
        connected = true
        current?.disconnect()
        // The 600 ms delay gives the disconnect time before the new call is placed.
        main.postDelayed(
            { ctx.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:${Uri.encode(number)}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
            600,
        )
    }

    private fun placeNext(ctx: Context) {
        val next = queue.removeFirstOrNull() ?: return
        // These flags reset for every attempt in the cascade.
        connected = false
        handledDisconnect = false
        ctx.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:${Uri.encode(next)}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // ── Callbacks desde AlmaInCallService ──
    fun onCallAdded(call: Call) {
        current = call
        // A call that arrives already active counts as connected.
        connected = call.state == Call.STATE_ACTIVE
        ringing.value = call.state == Call.STATE_RINGING
        active.value = call.state == Call.STATE_ACTIVE
        handledDisconnect = false
        inCall.value = true
        val handle = call.details?.handle?.schemeSpecificPart
        // Si el número está en la agenda, mostramos su nombre en vez del
        // número crudo.
        val name = handle?.let { num -> appContext?.let { Contacts.displayName(it, num) } ?: num }
        callee.value = name
        if (handle != null) Family.reportCall(handle, name)
        // Se vacía la foto anterior antes de buscar la nueva, que se lee de la
        // agenda en un hilo aparte.
        calleePhoto.value = null
        if (handle != null) {
            val ctx = appContext
            // The photo is read off the main thread and posted back, because Compose state is set
            // on the main thread.
            if (ctx != null) thread { val photo = Contacts.photoFor(ctx, handle); main.post { calleePhoto.value = photo } }
        }
        call.registerCallback(object : Call.Callback() {
            override fun onStateChanged(c: Call, state: Int) {
                // Like onCallRemoved, only the current call's changes reach the state.
                if (c != current) return
                ringing.value = state == Call.STATE_RINGING
                active.value = state == Call.STATE_ACTIVE
                if (state == Call.STATE_ACTIVE) connected = true
                // onDisconnected can run from here and from onCallRemoved; handledDisconnect lets
                // only the first one act.
                if (state == Call.STATE_DISCONNECTED) onDisconnected()
            }
        })
    }

    fun onCallRemoved(call: Call) {
        // Removing a call other than the current one leaves the state untouched.
        if (current == call) {
            current = null
            inCall.value = false
            ringing.value = false
            active.value = false
            callee.value = null
            calleePhoto.value = null
            onDisconnected()
        }
    }

    private fun onDisconnected() {
        if (handledDisconnect) return
        handledDisconnect = true
        val ctx = appContext ?: return
        // Only an attempt that never connected advances. With queue [A, B, C] and A unanswered, B
        // is dialed 800 ms later. Otherwise the rest of the queue is dropped.
        if (!connected && queue.isNotEmpty()) {
            main.postDelayed({ placeNext(ctx) }, 800)
        } else {
            queue.clear()
        }
    }

    /**
     * 0 answers with audio only.
     */
    fun answer() { current?.answer(0) }
    /**
     * A ringing call is rejected without a message; any other call is disconnected. Setting
     * connected also stops the cascade.
     */
    fun hangup() { queue.clear(); connected = true; current?.let { if (it.state == Call.STATE_RINGING) it.reject(false, null) else it.disconnect() } }
}
