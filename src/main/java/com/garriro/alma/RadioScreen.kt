/*
 * Radio screen: the fixed station list as large cards, played one at a time through a single
 * AndroidRadioPlayer kept for the visit. The player reports its RadioState through a listener into
 * Compose state, which only the playing card shows in words. A tap on a card plays it, a tap on
 * the playing card stops it, and leaving the screen releases the player.
 */
package com.garriro.alma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garriro.alma.radio.AndroidRadioPlayer
import com.garriro.alma.radio.RadioState
import com.garriro.alma.radio.RadioStation
import com.garriro.alma.radio.stations

/** The stations, large; a tap plays one and shows its state, a tap on the playing one stops it. */
@Composable
fun RadioScreen(onBack: () -> Unit) = screen(onBack) {
    val ctx = LocalContext.current
    val player = remember { AndroidRadioPlayer(ctx) }
    var state by remember { mutableStateOf(RadioState.IDLE) }
    var playing by remember { mutableStateOf<RadioStation?>(null) }
    DisposableEffect(player) {
        // The listener writes into Compose state, so the playing card's words change as the player
        // reports.
        player.setListener { state = it }
        onDispose { player.release() }
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        stations.forEach { st ->
            val on = st == playing
            Surface({
                // playing changes before the player call, so the highlight moves right away; a tap
                // on another card moves play to that station.
                if (on) { playing = null; player.stop() } else { playing = st; player.play(st.url) }
            }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = if (on) alma.cardBlueSel else alma.cardBlue) {
                Column(Modifier.padding(16.dp)) {
                    Text(st.name, color = alma.onBlue, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    Text(st.description, color = alma.onBlue, fontSize = 22.sp)
                    if (on) Text(stateWords(state), color = alma.warm, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * The when has no else, so this compiles only while these four cases cover every RadioState.
 */
private fun stateWords(state: RadioState): String = when (state) {
    RadioState.IDLE -> "Parada"
    RadioState.CONNECTING -> "Conectando…"
    RadioState.LIVE -> "En directo"
    RadioState.ERROR -> "No se puede conectar"
}
