package com.garriro.alma

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.remember
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * Minimal skeleton for native WebRTC video calling.
 */
class VideoCallActivity : ComponentActivity() {
    private var client: WebRtcClient? = null
    private val eglBase = EglBase.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                val context = this
                // Create and start the client once, when the renderers are ready
                val createClient = remember(this) { { local: SurfaceViewRenderer, remote: SurfaceViewRenderer ->
                    if (client == null) {
                        // The null check keeps a single client even if the renderers report ready
                        // again.
                        val created = WebRtcClient(context, eglBase, "demo-video", isCaller = true, localView = local, remoteView = remote)
                        created.start()
                        client = created
                    }
                } }

                // Remembered so CallScreen receives the same lambda across recompositions.
                val onHangUp = remember(this) { { finish() } }

                CallScreen(eglBase, createClient, onHangUp)
            }
        }
    }

    override fun onDestroy() {
        // Close the client before releasing eglBase, since the client was built on that EGL
        // context.
        client?.close()
        eglBase.release()
        super.onDestroy()
    }
}
