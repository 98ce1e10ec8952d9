/*
 * Lists music styles as large cards. Only the local Popurri entry shows until the server's styles
 * arrive on the IO dispatcher; then the list becomes Popurri followed by them.
 * musicStyleItemContent builds each card from the current list and onPick, and
 * MusicStyleCardContent draws a style's label.
 */
package com.garriro.alma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The music styles from the server, with the Popurrí mix first. */
@Composable
fun MusicStylesScreen(onPick: (MusicStyle) -> Unit, onBack: () -> Unit) = screen(onBack) {
    var styles by remember { mutableStateOf(listOf(Popurri)) }
    // Runs once per visit. Popurri is prepended again so it stays first, and an empty answer from
    // the server leaves Popurri alone.
    LaunchedEffect(Unit) { styles = listOf(Popurri) + withContext(Dispatchers.IO) { Net.musicStyles() } }
    val card = musicStyleItemContent(styles, onPick)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        items(styles.size, itemContent = card)
    }
}

@Composable
fun MusicStyleCardContent(style: MusicStyle) {
    Text(style.label, Modifier.padding(24.dp), color = alma.onBlue, fontSize = 32.sp, fontWeight = FontWeight.Bold)
}
