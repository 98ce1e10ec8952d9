/*
 * Renders a settings page made of two-option cards: one to pin or free the screen and, only while
 * unpinned, one to choose the phone app. SettingsScreen passes the current flags and callbacks
 * down, SwitchCard places two Choice buttons side by side, and Choice draws each button filled or
 * outlined. No state is kept here, so a tap only calls its callback and the highlight moves when
 * the caller passes new flags.
 */
package com.garriro.alma

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * GREEN is the accent for each card's first option and GREY for its second.
 */
private val GREEN = Color(0xFF2E7D32)
private val GREY  = Color(0xFF455A64)

@Composable
fun SettingsScreen(
    isDefaultDialer: Boolean,
    onSetDefaultDialer: () -> Unit,
    onUnsetDefaultDialer: () -> Unit,
    isPinned: Boolean,
    onPin: () -> Unit,
    onUnpin: () -> Unit,
    onBack: () -> Unit,
) =
    screen(onBack) {
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Ajustes", color = alma.onBlue, fontSize = 34.sp, fontWeight = FontWeight.Bold)

            SwitchCard("Pantalla", "Fijada", GREEN, onPin, "Libre", GREY, onUnpin, selectedFirst = isPinned)

            // While pinned, the dialer card is left out entirely, so neither dialer callback can
            // be reached until the screen is unpinned.
            if (!isPinned) SwitchCard(
                "Aplicación de teléfono", "ALMA", GREEN, onSetDefaultDialer,
                "Teléfono", GREY, onUnsetDefaultDialer, selectedFirst = isDefaultDialer,
            )
        }
    }

/**
 * The second Choice gets !selectedFirst, so exactly one of the two buttons is always shown as
 * selected.
 */
@Composable
private fun SwitchCard(
    title: String,
    label1: String, color1: Color, select1: () -> Unit,
    label2: String, color2: Color, select2: () -> Unit,
    selectedFirst: Boolean,
) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = alma.cardBlue) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(title, color = alma.onBlue, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A weight of 1f on both gives each button half of the row width left after the
                // 16dp gap.
                Choice(label1, selectedFirst, color1, select1, Modifier.weight(1f))
                Choice(label2, !selectedFirst, color2, select2, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, accent: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val edge = accentColor(accent)
    val shape = RoundedCornerShape(20.dp)
    val pad = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    // The shared body takes the text colour so one layout serves both button styles: white on the
    // filled button and the accent colour on the outlined one.
    val content: @Composable (Color) -> Unit = { on ->
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (selected) Text("✓", color = on, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // With maxLines = 1, a label too long for half the row is clipped instead of wrapping.
            Text(
                label, color = on, fontSize = 22.sp, textAlign = TextAlign.Center,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
    // Both branches use the same 96dp height, shape and padding, so changing the selection does
    // not shift the layout.
    if (selected) {
        Button(
            onClick, modifier.height(96.dp), shape = shape,
            colors = ButtonDefaults.buttonColors(containerColor = edge),
            contentPadding = pad,
        ) { content(Color.White) }
    } else {
        OutlinedButton(
            onClick, modifier.height(96.dp), shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = edge),
            border = BorderStroke(3.dp, edge),
            contentPadding = pad,
        ) { content(edge) }
    }
}
