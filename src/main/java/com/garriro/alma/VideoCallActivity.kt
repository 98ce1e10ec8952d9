/*
 * Shows a WebRTC call screen: remote video fills the screen, a mirrored local preview sits in the
 * top corner, and a hang-up button is at the bottom. The activity owns one EglBase that is shared
 * by both renderers and the client. CallScreen creates the two SurfaceViewRenderers and, once both
 * exist, passes them to the activity's callback. That callback builds and starts a single
 * WebRtcClient with "demo-video" and caller = true. Destroying the activity closes the client
 * first and then releases the EglBase.
 */
package com.garriro.alma

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.remember
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Minimal skeleton for native WebRTC video calling.
 */
class VideoCallActivity : ComponentActivity() {
    /**
     * This stays null until both renderers are ready, and the null check in createClient keeps a
     * second client from being started if the callback runs again.
     */
    private var client: WebRtcClient? = null
    /**
     * The renderers and the client are all given this same EGL context, so it is released only
     * after the client is closed.
     */
    private val eglBase = EglBase.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // Create and start the client once, when the renderers are ready
                val createClient = remember(this) { { local: SurfaceViewRenderer, remote: SurfaceViewRenderer ->
                    if (client == null) {
                        val created = WebRtcClient(this@VideoCallActivity, eglBase, "demo-video", caller = true, localSink = local, remoteSink = remote)
                        created.start()
                        // The client is stored only after start() returns.
                        client = created
                    }
                } }

                val onHangUp = remember(this) { { finish() } }

                CallScreen(eglBase, createClient, onHangUp)
            }
        }
    }

    override fun onDestroy() {
        // The client is closed before the EglBase it was built with is released.
        client?.close()
        eglBase.release()
        super.onDestroy()
    }
}

@Composable
private fun CallScreen(
    eglBase: EglBase,
    onReady: (SurfaceViewRenderer, SurfaceViewRenderer) -> Unit,
    onHangUp: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // These are held as state so the LaunchedEffect keyed on them runs again after each
        // factory assigns its renderer.
        var local by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
        var remote by remember { mutableStateOf<SurfaceViewRenderer?>(null) }

        // Remote video, full screen
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                SurfaceViewRenderer(ctx).apply {
                    init(eglBase.eglBaseContext, null)
                    remote = this
                }
            }
        )

        // Local video in a small window
        AndroidView(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .size(120.dp, 160.dp),
            factory = { ctx ->
                SurfaceViewRenderer(ctx).apply {
                    init(eglBase.eglBaseContext, null)
                    // The local preview is mirrored, as in a mirror view of oneself.
                    setMirror(true)
                    local = this
                }
            }
        )

        LaunchedEffect(local, remote) {
            // Whichever factory runs first leaves the other renderer null, so onReady is called
            // only on the run after both are set.
            if (local != null && remote != null) onReady(local!!, remote!!)
        }

        Button(
            onClick = onHangUp,
            colors = ButtonDefaults.buttonColors(Color(0xFFD32F2F)),
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp).fillMaxWidth().height(96.dp)
        ) { Text("📞 Kapat", modifier = Modifier.fillMaxSize(), fontSize = 26.sp) }
    }
}
