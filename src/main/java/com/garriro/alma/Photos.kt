/*
 * Receives the photos the family shares and shows them. Photos.receive downloads a blob, opens it
 * with the given secret through AlmaCore and decodes a bitmap, all on a background thread. It then
 * adds the result on the main thread at the front of the shared received list. PhotosScreen reads
 * that same snapshot list, so each new photo recomposes it with the newest on top.
 */
package com.garriro.alma

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.concurrent.thread

/** Photos the family shared: fetched as sealed blobs, opened with the pairing code, newest first. */
object Photos {
    data class Photo(val image: Bitmap, val name: String, val relationship: String)

    val received = mutableStateListOf<Photo>()
    private val main = Handler(Looper.getMainLooper())

    /** A blob that fails to download, open or decode is dropped. */
    fun receive(secret: String, blobId: String, name: String, relationship: String) {
        thread {
            // Each step returns from the thread on null, so a failed photo leaves the list
            // unchanged.
            val sealed = Net.downloadBlob(blobId) ?: return@thread
            val plain = AlmaCore.open(secret, sealed) ?: return@thread
            val bmp = BitmapFactory.decodeByteArray(plain, 0, plain.size) ?: return@thread
            // Posted to the main thread because Compose reads this list; index 0 puts the newest
            // first.
            main.post { received.add(0, Photo(bmp, name, relationship)) }
        }
    }
}

@Composable
fun PhotosScreen(onBack: () -> Unit) = screen(onBack) {
    val photos = Photos.received
    // The empty message sits above a list that then has no items.
    if (photos.isEmpty()) Text("Todavía no hay fotos.", color = alma.onBlue, fontSize = 30.sp)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        items(photos.size) { i ->
            val p = photos[i]
            Column {
                Image(p.image.asImageBitmap(), p.name, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                // Blank parts are dropped, so with a blank relationship only the name shows, and
                // with both blank the text is empty.
                Text(listOf(p.name, p.relationship).filter { it.isNotBlank() }.joinToString(", "),
                    color = alma.onBlue, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
