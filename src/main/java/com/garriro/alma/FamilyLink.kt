package com.garriro.alma

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Cross-device family link over an encrypted WebSocket relay: the backend only
 * forwards sealed blobs; this client seals outgoing events and opens incoming
 * ones with the pairing secret.
 */
class FamilyLink(private val group: String = "demo") {
    private val client = OkHttpClient()
    private var ws: WebSocket? = null
    private var ctx: Context? = null
    /** Incoming, human-readable events (already decrypted). */
    val events = mutableStateListOf<String>()
    private val time = SimpleDateFormat("HH:mm", Locale.getDefault())

    /** Local mirror of the elder's roster, updated by outgoing control commands. */
    private val mirror = AlmaCore.newRoster()

    /** The elder's favorites for the picker — refreshed from the mirror. */
    val elderFavorites = mutableStateListOf<Contact>()
    var controlActive by mutableStateOf(false)
        private set

    fun connect(context: Context) {
        ctx = context.applicationContext
        if (ws != null) return
        ws = client.newWebSocket(
            Request.Builder().url("${Backend.ws}/family/$group").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { handleFrame(text) }
            },
        )
    }

    private fun handleFrame(frame: String) {
        // Runs on the OkHttp reader thread; frames that fail to open or parse are dropped
        // silently.
        val secret = Pairing.get(ctx ?: return) ?: return
        val plain = AlmaCore.openText(secret, frame) ?: return
        val msg = runCatching { JSONObject(plain) }.getOrNull() ?: return
        // control_ack carries no ts, so its time falls back to now.
        val ts = msg.optLong("ts", System.currentTimeMillis())
        val note = when (msg.optString("type")) {
            "geofence" -> "⚠️ Left the safe zone (${msg.optInt("meters")} m) at ${time.format(Date(ts))}"
            "call" -> "Called ${msg.optString("name")} at ${time.format(Date(ts))}"
            "control_ack" -> "✓ ${msg.optString("status")} (#${msg.optLong("seq")})"
            else -> return
        }
        // Posted to the main looper because events is Compose state; index 0 keeps the newest
        // event first.
        Handler(Looper.getMainLooper()).post { events.add(0, note) }
    }

    private fun send(inner: JSONObject) {
        val secret = Pairing.get(ctx ?: return) ?: return
        val token = AlmaCore.sealText(secret, inner.toString()) ?: return
        ws?.send(token)
    }

    /** Order the elder's Alma to redirect calls. */
    fun redirect(number: String) {
        if (number.isBlank()) return
        send(JSONObject().put("type", "redirect").put("number", number))
    }

    /** Upload an encrypted photo blob and announce it to the elder's device. */
    fun sharePhoto(ctx: Context, uri: Uri, name: String, relationship: String) {
        val secret = Pairing.get(ctx) ?: return
        // Reading, sealing and upload run off the caller's thread; any failure ends the thread
        // before the photo is announced.
        thread {
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@thread
            val blob = AlmaCore.seal(secret, bytes) ?: return@thread
            val id = Net.uploadBlob(blob) ?: return@thread
            send(
                JSONObject().put("type", "photo").put("id", id)
                    .put("name", name.ifBlank { "Family" }).put("relationship", relationship),
            )
        }
    }

    /* Control commands are sequenced (seq = last_seq + 1) and applied to the
     * local mirror before being sealed and sent. */

    /** Start or end the remote control session. */
    fun toggleSession() = sendControl(JSONObject().put("type", if (controlActive) "control_end" else "control_begin"))

    /** Sets the elder's SOS contact number. */
    fun setSos(phone: String) {
        if (phone.isBlank()) return
        sendControl(JSONObject().put("type", "set_sos").put("phone", phone))
    }

    /** Add a favorite on the elder's device. A photo, if given, is sealed with
     *  the pairing secret and uploaded as a blob; the command carries only the
     *  blob id, never the raw photo. */
    fun addContact(appCtx: Context, name: String, phone: String, photoUri: Uri?) {
        // Without a photo the command is sent immediately on the caller's thread.
        if (photoUri == null) {
            sendControl(favCommand(name, phone, null))
            return
        }
        val secret = Pairing.get(appCtx) ?: return
        thread {
            // blobId is null if reading, sealing or upload fails; the favorite is still added,
            // just without photo_blob.
            val blobId = appCtx.contentResolver.openInputStream(photoUri)?.use { it.readBytes() }?.let { bytes ->
                AlmaCore.seal(secret, bytes)?.let { Net.uploadBlob(it) }
            }
            // Back on the main thread because sendControl updates Compose state through
            // renderMirror.
            Handler(Looper.getMainLooper()).post {
                sendControl(favCommand(name, phone, blobId))
            }
        }
    }

    private fun favCommand(name: String, phone: String, photoBlob: String?): JSONObject =
        JSONObject().put("type", "add_favorite").put("id", UUID.randomUUID().toString())
            .put("name", name).put("phone", phone)
            .apply { if (photoBlob != null) put("photo_blob", photoBlob) }

    private fun sendControl(command: JSONObject) {
        val secret = Pairing.get(ctx ?: return) ?: return
        // The next seq is last_seq + 1 from the mirror; with no snapshot or unparsable JSON it
        // starts at 1. Example: last_seq 4 sends seq 5.
        val lastSeq = runCatching { JSONObject(mirror?.snapshot() ?: "{}").optLong("last_seq", 0) }.getOrDefault(0L)
        val env = JSONObject().put("type", "control").put("seq", lastSeq + 1).put("command", command).toString()
        mirror?.applyLocal(env) // apply locally before sending
        // Re-rendering here lets the picker and session state reflect the command right away.
        renderMirror()
        val token = AlmaCore.sealText(secret, env) ?: return
        ws?.send(token)
    }

    private fun renderMirror() {
        val snap = mirror?.snapshot() ?: return
        val root = runCatching { JSONObject(snap) }.getOrNull() ?: return
        controlActive = root.optBoolean("control_active", false)
        val favs = root.optJSONArray("favorites")
        // The list is rebuilt from scratch so removals in the mirror disappear too.
        elderFavorites.clear()
        if (favs != null) for (i in 0 until favs.length()) {
            val f = favs.getJSONObject(i)
            elderFavorites.add(
                Contact(
                    f.optString("name"),
                    f.optString("phone"),
                    null,
                    true,
                    f.optBoolean("sos", false),
                ),
            )
        }
    }

    /**
     * 1000 is the normal-closure code; clearing ws lets connect open a new socket.
     */
    fun close() { ws?.close(1000, null); ws = null }
}
