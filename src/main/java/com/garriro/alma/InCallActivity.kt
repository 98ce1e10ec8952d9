/*
 * Shows a full-screen phone-call screen whose whole content is driven by observable state held in
 * CallManager: whether a call exists, whether it is ringing or active, and the other party's name
 * and optional photo. The activity reads that state inside setContent, so any change there
 * recomposes the screen. When the call ends the activity finishes itself, and while a call exists
 * the back button is swallowed. Private composables build the status label, the round avatar and
 * the full-width action buttons, sharing the color constants declared after the class.
 */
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
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

class InCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Each delegated read subscribes this composition to one CallManager state, so a
            // change to any of them redraws the screen without separate listeners.
            val inCall by CallManager.inCall
            val ringing by CallManager.ringing
            val active by CallManager.active
            val callee by CallManager.callee
            val calleePhoto by CallManager.calleePhoto

            // Si ya no hay llamada, cerrar
            LaunchedEffect(inCall) { if (!inCall) finish() }
            // Bloquear botón atrás durante una llamada
            BackHandler(enabled = inCall) { }

            // The blue background fills the whole window, while systemBarsPadding keeps the
            // content clear of the status and navigation bars.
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
                    // weight(1f) gives this column all the height left after the status line and
                    // the buttons, so the avatar and name stay centered between them whether one
                    // or two buttons are shown.
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The green ring is used only while the call is active. A missing name
                        // becomes "?", so the fallback initial is also "?".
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
                        // Answering is offered only while ringing. Once ringing turns false, only
                        // the second button remains.
                        if (ringing) {
                            ActionButton("Contestar", R.drawable.ic_call, ConnectedGreen) {
                                CallManager.answer()
                            }
                        }
                        // Both labels call the same hangup(): "Rechazar" while ringing, "Colgar"
                        // otherwise.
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

/**
 * ARGB hex values with full alpha. The internal ones can be shared within the module, while
 * FallbackFace is used only by Avatar.
 */
internal val CallBg = Color(0xFF1565C0)
internal val ConnectedGreen = Color(0xFF2E7D32)
private val FallbackFace = Color(0xFF0D47A1)
internal val HangRed = Color(0xFFC62828)

@Composable
private fun CallStatus(ringing: Boolean, active: Boolean) {
    // active is checked before ringing, so if both are true the green "En llamada" pill wins. With
    // neither set, the text reads as an outgoing call still connecting.
    if (active) {
        Surface(shape = RoundedCornerShape(28.dp), color = ConnectedGreen) {
            Text(
                text = "En llamada",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 30.dp, vertical = 10.dp),
            )
        }
    } else {
        Text(
            text = if (ringing) "Te llama" else "Llamando…",
            color = Color.White,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun Avatar(photo: Bitmap?, name: String, animate: Boolean) {
    // The box is clipped to a 264 dp circle, and the 8 dp ring is drawn inside that circle, over
    // the edge of the photo or the fallback disc.
    Box(
        modifier = Modifier
            .size(264.dp)
            .clip(CircleShape)
            .border(8.dp, if (animate) ConnectedGreen else Color.White, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (photo != null) {
            // Crop fills the circle without distortion by cutting off whatever overflows the
            // shorter side.
            Image(
                bitmap = photo.asImageBitmap(),
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(264.dp).clip(CircleShape),
            )
        } else {
            // No photo: show the first letter of the name on a plain circle.
            Box(
                modifier = Modifier.size(264.dp).clip(CircleShape).background(FallbackFace),
                contentAlignment = Alignment.Center,
            ) {
                // Takes the first letter and skips spaces and digits, so " ana" gives "A" and
                // "123" gives "?". Char.uppercase returns a String, so "ß" becomes "SS".
                Text(
                    name.firstOrNull { it.isLetter() }?.uppercase() ?: "?",
                    color = Color.White,
                    fontSize = 116.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun ActionButton(text: String, iconRes: Int, color: Color, onClick: () -> Unit) {
    // The button's content is laid out in a row: icon, 16 dp gap, label. The icon has no content
    // description because the label already names the action.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(108.dp),
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(42.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(16.dp))
        Text(text, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
    }
}
