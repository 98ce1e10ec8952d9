/*
 * News screen: loads the items once on IO and shows each as a card with an optional image, a title
 * and a body. A tap stops whatever is sounding, then streams the item's audio with a fresh
 * MediaPlayer or reads its title and body with the screen's TextToSpeech engine. The player holder
 * and the engine are remembered for the visit and handed to disposables when the screen leaves. A
 * null list means loading; an empty one is shown as a load failure.
 */
package com.garriro.alma

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The news, large; a tap plays an item's audio, or reads it aloud when it has none. */
@Composable
fun NewsScreen(onBack: () -> Unit) = screen(onBack) {
    val ctx = LocalContext.current
    var news by remember { mutableStateOf<List<NewsItem>?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val speaker = remember {
        var engine: TextToSpeech? = null
        // The init listener reaches the engine through a var assigned after construction; engine?.
        // covers a call before that assignment, and tune runs only after SUCCESS.
        engine = TextToSpeech(ctx) { if (it == TextToSpeech.SUCCESS) engine?.tune(Net.newsLang()) }
        engine
    }
    DisposableEffect(Unit) { NewsVoiceDisposable(player) }
    DisposableEffect(speaker) { SpeakerDisposable(speaker) }
    LaunchedEffect(Unit) { news = withContext(Dispatchers.IO) { Net.news() } }

    // The old player is released and speech stopped first, so two items never sound at once.
    val hear = { item: NewsItem ->
        player.value?.release()
        player.value = null
        speaker.stop()
        if (item.audioUrl != null) {
            player.value = MediaPlayer().apply {
                setDataSource(item.audioUrl)
                // prepareAsync returns at once; playback starts only when preparation finishes.
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        } else {
            // QUEUE_FLUSH drops any speech still queued, and "news" is the utterance id.
            speaker.speak(item.title + ". " + item.body, TextToSpeech.QUEUE_FLUSH, null, "news")
        }
    }
    val items = news
    when {
        items == null -> Text("Cargando…", color = alma.onBlue, fontSize = 28.sp)
        items.isEmpty() -> Text("No se pueden cargar las noticias.", color = alma.onBlue, fontSize = 28.sp)
        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            items(items.size) { i -> NewsCard(items[i]) { hear(items[i]) } }
        }
    }
}

@Composable
private fun NewsCard(item: NewsItem, onClick: () -> Unit) {
    // Keyed on the image URL, so a new URL starts blank. The picture stays hidden while loading,
    // when the URL is null, or when the download gives null.
    var image by remember(item.imageUrl) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(item.imageUrl) {
        item.imageUrl?.let { url -> image = withContext(Dispatchers.IO) { Net.image(url) } }
    }
    Surface(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = alma.cardCream) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            image?.let { Image(it.asImageBitmap(), item.title, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
            Text(item.title, color = alma.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(item.body, color = alma.ink, fontSize = 24.sp)
        }
    }
}
