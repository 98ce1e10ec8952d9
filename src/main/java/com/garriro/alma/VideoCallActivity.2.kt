package com.garriro.alma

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

@Composable
private fun CallScreen(
    eglBase: EglBase,
    onReady: (SurfaceViewRenderer, SurfaceViewRenderer) -> Unit,
    onHangUp: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Held as state so the assignment inside each factory triggers recomposition and
        // relaunches the effect below.
        var local by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
        var remote by remember { mutableStateOf<SurfaceViewRenderer?>(null) }

        // Uzak video tam ekran
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                SurfaceViewRenderer(ctx).apply {
                    // Uses the same EGL context as the local renderer. Null passes no renderer
                    // events callback.
                    init(eglBase.eglBaseContext, null)
                    remote = this
                }
            }
        )

        // Yerel mini pencere
        AndroidView(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .size(120.dp, 160.dp),
            factory = { ctx ->
                SurfaceViewRenderer(ctx).apply {
                    init(eglBase.eglBaseContext, null)
                    // Only the local preview is mirrored.
                    setMirror(true)
                    local = this
                }
            }
        )

        // Keyed on both renderers, so the effect reruns whenever either is assigned. onReady fires
        // only once both exist, and again only if a factory replaces one.
        LaunchedEffect(local, remote) {
            // Delegated state vars cannot be smart-cast, hence the `!!` after the null check.
            if (local != null && remote != null) onReady(local!!, remote!!)
        }

        Button(
            onClick = onHangUp,
            colors = ButtonDefaults.buttonColors(Color(0xFFD32F2F)),
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp).fillMaxWidth().height(96.dp)
        ) { Text("📞 Kapat", modifier = Modifier.fillMaxSize(), fontSize = 26.sp) }
    }
}
