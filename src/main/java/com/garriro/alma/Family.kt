package com.garriro.alma

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Family relay client (elder-side). Connects to the backend relay for this
 * device's pairing group, seals frames with the pairing secret, and reports
 * geofence/call events as encrypted JSON; received frames are opened and
 * dispatched (redirect, photo, control).
 */
object Family {
    private val client = OkHttpClient()
    private val group = "demo"
    private var ws: WebSocket? = null
    private var ctx: Context? = null

    fun start(context: Context) {
        ctx = context.applicationContext
        // Repeated calls refresh the stored application context but keep the socket; one that
        // failed is dropped, so the next start opens a new one.
        if (ws != null) return
        ws = client.newWebSocket(
            Request.Builder().url("${Backend.ws}/family/$group").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { handleFrame(text) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (ws === webSocket) ws = null }
            },
        )
    }

    fun reportGeofence(meters: Int) = send(JSONObject()
        .put("type", "geofence").put("meters", meters).put("ts", System.currentTimeMillis()))

    /**
     * Name falls back to the number so the family side always has something to show.
     */
    fun reportCall(number: String, name: String?) = send(JSONObject()
        .put("type", "call").put("number", number).put("name", name ?: number).put("ts", System.currentTimeMillis()))

    /** Acknowledges (or reports failure of) a received control command. */
    fun sendControlAck(seq: Long, status: String) = send(JSONObject()
        .put("type", "control_ack").put("seq", seq).put("status", status))

    private fun send(inner: JSONObject) {
        // Events are dropped, not queued, if start was not called, no pairing secret exists or
        // sealing fails.
        val c = ctx ?: return
        val secret = Pairing.get(c) ?: return
        val token = AlmaCore.sealText(secret, inner.toString()) ?: return
        ws?.send(token)
    }

    private fun handleFrame(frame: String) {
        val c = ctx ?: return
        val secret = Pairing.get(c) ?: return
        val plain = AlmaCore.openText(secret, frame) ?: return
        // Frames that open but are not JSON objects are ignored; unknown types fall through the
        // when below.
        val msg = runCatching { JSONObject(plain) }.getOrNull() ?: return
        when (msg.optString("type")) {
            "redirect" -> {
                val n = msg.optString("number")
                if (n.isNotBlank()) CallManager.redirect(c, n)
            }
            "photo" -> {
                val blobId = msg.optString("id")
                if (blobId.isNotBlank()) {
                    // "Family" is used only when the key is absent, matching the sender's default
                    // for a blank name.
                    val name = msg.optString("name", "Family")
                    val rel = msg.optString("relationship", "")
                    Photos.receive(secret, blobId, name, rel)
                }
            }
            "control" -> RosterStore.applyControl(c, plain)
        }
    }
}
