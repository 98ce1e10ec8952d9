/*
 * Sets up a two-party WebRTC call over a backend signaling room. The init block prepares the
 * native factory. start() then works on a background thread: it fetches ICE servers, creates the
 * PeerConnection, attaches the mic and camera tracks, and opens a WebSocket for the room. After
 * the socket opens, the caller sends an offer and the other side answers when that offer arrives.
 * Both sides relay ICE candidates as JSON tagged by "kind". close() and the setup block in start()
 * lock the same monitor, and the closed flag stops setup that reaches the lock after teardown.
 */
package com.garriro.alma

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.Camera2Enumerator
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** Minimal WebRTC: builds a PeerConnection, exchanges SDP/ICE with the backend
 *  signaling server, and streams local mic + camera; the remote video is
 *  rendered into [remoteSink]. */
class WebRtcClient(
    private val context: Context,
    private val eglBase: EglBase,
    private val room: String,
    private val caller: Boolean,
    private val localSink: VideoSink,
    private val remoteSink: VideoSink
) {
    /**
     * Built once in init and disposed last in close(). Every connection, source and track here
     * comes from it.
     */
    private val factory: PeerConnectionFactory
    private var pc: PeerConnection? = null
    private var ws: WebSocket? = null
    private var capturer: VideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    /**
     * Set by close() and read under the same lock in start(), so a start whose ICE fetch finishes
     * after close() creates nothing.
     */
    private var closed = false

    init {
        // The library's global initialization must come before a factory is built. It runs again
        // for each client instance.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    fun start() {
        Thread {
            // 1) Resolve ICE servers from the backend (falls back to public
            //    STUN), then 2) connect.
            val ice = fetchIceServers()
            // Held against close(): once closed, nothing more is created.
            synchronized(this) {
                if (closed) return@Thread
                // If creation returns null, the thread ends without media or signaling, and pc
                // stays null.
                val rtc = factory.createPeerConnection(ice, pcObserver) ?: return@Thread
                pc = rtc
                // Tracks are added before signaling connects, so the caller's first offer, sent on
                // socket open, already describes them.
                addLocalMedia()
                connectSignaling()
            }
        }.start()
    }

    /**
     * Reads a body shaped like {"iceServers":[{"urls":[...],"username":...,"credential":...}]}. A
     * failed request, a non-success status or bad JSON is absorbed by runCatching, and entries
     * parsed before the failure are kept.
     */
    private fun fetchIceServers(): List<PeerConnection.IceServer> {
        val out = ArrayList<PeerConnection.IceServer>()
        runCatching {
            val body = OkHttpClient()
                .newCall(Request.Builder().url("${Backend.http}/turn").build())
                .execute().use { if (it.isSuccessful) it.body?.string() else null }
            val arr = JSONObject(body!!).getJSONArray("iceServers")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val urls = o.getJSONArray("urls")
                val list = ArrayList<String>(urls.length())
                for (j in 0 until urls.length()) list.add(urls.getString(j))
                val b = PeerConnection.IceServer.builder(list)
                // optString yields "" for a missing key, so username and credential are each set
                // only when present and non-empty.
                if (o.optString("username").isNotEmpty()) b.setUsername(o.optString("username"))
                if (o.optString("credential").isNotEmpty()) b.setPassword(o.optString("credential"))
                out.add(b.createIceServer())
            }
        }
        // The public STUN fallback is added only when nothing was parsed. A response with one
        // valid entry keeps just that entry.
        if (out.isEmpty()) {
            out.add(PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer())
        }
        return out
    }

    private val pcObserver = object : PeerConnectionObserver() {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Uses the keys mid, idx and cand, which are the same ones onSignal reads back on the
            // other side.
            send(JSONObject().put("kind", "ice").put("mid", candidate.sdpMid)
                .put("idx", candidate.sdpMLineIndex).put("cand", candidate.sdp))
        }
        override fun onTrack(transceiver: RtpTransceiver) {
            (transceiver.receiver.track() as? VideoTrack)?.addSink(remoteSink)
        }
    }

    /**
     * Runs under start()'s lock after pc is set. Audio is always added, but with no camera the
     * method returns after audio, so this side sends no video.
     */
    private fun addLocalMedia() {
        // Audio
        val audio = factory.createAudioTrack("a",
            factory.createAudioSource(MediaConstraints()).also { audioSource = it })
        pc?.addTrack(audio)
        // Video
        val cap = createCamera() ?: return
        capturer = cap
        val helper = SurfaceTextureHelper.create("cap", eglBase.eglBaseContext).also { textureHelper = it }
        val src = factory.createVideoSource(cap.isScreencast).also { videoSource = it }
        cap.initialize(helper, context, src.capturerObserver)
        // Requests 640x480 at 30 fps from the camera.
        cap.startCapture(640, 480, 30)
        val vt = factory.createVideoTrack("v", src)
        // The local preview shows the same frames that the connection sends.
        vt.addSink(localSink)
        pc?.addTrack(vt)
    }

    private fun createCamera(): VideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        // Prefers a front-facing camera, otherwise takes the first device of any facing, and
        // returns null when there is none.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return null
        return enumerator.createCapturer(name, null)
    }

    private fun connectSignaling() {
        val client = OkHttpClient()
        val req = Request.Builder().url("${Backend.ws}/ws/$room").build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Only the caller starts negotiation, at socket open. The callee waits for an
                // "offer" message.
                if (caller) createOffer()
            }
            override fun onMessage(webSocket: WebSocket, text: String) = onSignal(text)
        })
    }

    private fun send(json: JSONObject) { ws?.send(json.toString()) }

    private fun onSignal(text: String) {
        // Text that is not JSON is dropped, and an unknown or missing kind matches no branch.
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("kind")) {
            "offer" -> {
                pc?.setRemoteDescription(SdpObserverAdapter(),
                    SessionDescription(SessionDescription.Type.OFFER, msg.getString("sdp")))
                // The answer is requested right after the offer is applied, without waiting for
                // the adapter's callback.
                createAnswer()
            }
            "answer" -> pc?.setRemoteDescription(SdpObserverAdapter(),
                SessionDescription(SessionDescription.Type.ANSWER, msg.getString("sdp")))
            "ice" -> pc?.addIceCandidate(IceCandidate(
                msg.getString("mid"), msg.getInt("idx"), msg.getString("cand")))
        }
    }

    private fun createOffer() {
        pc?.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // Setting the local description starts candidate gathering, and each candidate
                // goes out through pcObserver.
                pc?.setLocalDescription(SdpObserverAdapter(), sdp)
                send(JSONObject().put("kind", "offer").put("sdp", sdp.description))
            }
        }, MediaConstraints())
    }

    private fun createAnswer() {
        pc?.createAnswer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc?.setLocalDescription(SdpObserverAdapter(), sdp)
                send(JSONObject().put("kind", "answer").put("sdp", sdp.description))
            }
        }, MediaConstraints())
    }

    /**
     * Teardown first stops capture and closes the connection and the socket (1000 is the
     * normal-closure code). It then frees the native objects.
     */
    fun close() = synchronized(this) {
        closed = true
        runCatching { capturer?.stopCapture() }
        capturer?.dispose()
        pc?.close()
        ws?.close(1000, null)
        // Then the native objects are freed, the factory that made them last.
        pc?.dispose(); pc = null
        videoSource?.dispose()
        audioSource?.dispose()
        textureHelper?.dispose()
        factory.dispose()
    }
}
