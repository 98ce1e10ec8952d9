package com.garriro.alma

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen call UI that closes itself as soon as CallManager reports no call.
 */
class InCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Delegated reads of CallManager state make this screen recompose whenever the call
            // changes, so it never holds its own copy.
            val inCall by CallManager.inCall
            val ringing by CallManager.ringing
            val active by CallManager.active
            val callee by CallManager.callee
            val calleePhoto by CallManager.calleePhoto

            // Si ya no hay llamada, cerrar
            LaunchedEffect(inCall) { if (!inCall) finish() }
            // Bloquear botón atrás durante una llamada
            BackHandler(enabled = inCall) { }

            Surface(modifier = Modifier.fillMaxSize(), color = CallBg) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding()
                        .padding(horizontal = 28.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(24.dp))
                    CallStatus(ringing = ringing, active = active)
                    // weight(1f) takes all leftover height, pushing the status to the top and the
                    // buttons to the bottom while the caller stays centred between them.
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The avatar animates only once the call is active, not while it is
                        // ringing.
                        Avatar(photo = calleePhoto, name = callee ?: "?", animate = active)
                        Spacer(Modifier.height(32.dp))
                        Text(
                            text = callee ?: "…",
                            color = Color.White,
                            fontSize = 50.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 58.sp
                        )
                    }
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Answer is offered only while ringing; once answered, ringing turns false
                        // and only the hang-up button remains.
                        if (ringing) {
                            ActionButton("Contestar", R.drawable.ic_call, ConnectedGreen) {
                                CallManager.answer()
                            }
                        }
                        // The same button rejects while ringing and hangs up afterwards; both
                        // cases go through hangup(), only the label changes.
                        ActionButton(
                            text = if (ringing) "Rechazar" else "Colgar",
                            iconRes = R.drawable.ic_call_end,
                            color = HangRed
                        ) {
                            CallManager.hangup()
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}
