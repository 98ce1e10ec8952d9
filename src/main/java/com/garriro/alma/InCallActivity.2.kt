package com.garriro.alma

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val CallBg = Color(0xFF1565C0)
internal val ConnectedGreen = Color(0xFF2E7D32)
private val FallbackFace = Color(0xFF0D47A1)
internal val HangRed = Color(0xFFC62828)

@Composable
private fun CallStatus(ringing: Boolean, active: Boolean) {
    // Active wins over ringing, so a connected incoming call shows the connected badge, not "Te
    // llama".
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
private fun Avatar(photo: Bitmap?, name: String, active: Boolean) {
    // The border sits inside the 264dp bounds, so the 8dp ring overlays the photo edge instead of
    // adding size. Its colour shows whether the call is connected.
    Box(
        modifier = Modifier
            .size(264.dp)
            .clip(CircleShape)
            .border(8.dp, if (active) ConnectedGreen else Color.White, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (photo != null) {
            // Crop fills the circle without distortion; a non-square photo loses its edges.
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
                // Skips leading digits and symbols; an empty or letter-free name shows "?".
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
private fun ActionButton(label: String, icon: Int, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(108.dp),
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
    ) {
        // The label beside the icon already describes the action, so the icon has no description
        // of its own.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(42.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(16.dp))
        Text(label, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
    }
}
