/*
 * Voice companion screen: the companion's picture fills the free height above a large prompt, all
 * inside the shared screen frame with its back action. Listening is bound to the screen being
 * shown through the onStart and onStop callbacks.
 */
package com.garriro.alma

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The voice companion: listening starts when the screen opens and stops when it leaves. */
@Composable
fun AlmaScreen(onStart: () -> Unit, onStop: () -> Unit, onBack: () -> Unit) =
    screen(onBack) {
        // Keyed on Unit, so onStart runs once when the screen enters and not on recomposition;
        // AlmaScreenOnDispose(onStop) supplies what runs when the screen leaves.
        DisposableEffect(Unit) { onStart(); AlmaScreenOnDispose(onStop) }
        // weight(1f) gives the image the height left over after the prompt.
        Image(painterResource(R.drawable.alma), "Alma", Modifier.fillMaxWidth().weight(1f), contentScale = ContentScale.Fit)
        Text("Habla conmigo", Modifier.fillMaxWidth(), color = alma.onBlue, fontSize = 34.sp, fontWeight = FontWeight.Bold)
    }
