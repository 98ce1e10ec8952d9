/*
 * Calls Net directly against the test backend: news per language, a scaled image, music styles,
 * songs, search and lyrics, and a blob upload followed by a download.
 */
package com.garriro.alma

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetTest {
    @Test
    fun readsNewsMusicImagesAndBlobsFromTheBackend() {
        TestBackend.ensure()
        val ca = Net.news("ca")
        assertTrue(ca.isNotEmpty() && ca.map { it.title } != Net.news("es").map { it.title })
        assertNotNull(Net.image(ca.first { it.imageUrl != null }.imageUrl!!, maxPx = 64))
        assertTrue(ca.any { it.imageUrl == null && it.audioUrl == null })

        val style = Net.musicStyles().first()
        val songs = Net.music(style.slug)
        assertTrue(songs.isNotEmpty() && songs.all { it.url.startsWith(Backend.http + "/") && it.id.isNotBlank() })
        // Spaces around the title are ignored, and a blank query returns nothing.
        assertEquals(songs[0].id, Net.musicSearch("  " + songs[0].title + " ").first().id)
        assertTrue(Net.musicSearch("   ").isEmpty())
        assertTrue(Net.musicLyrics(songs[0].id).lines.isNotEmpty() && Net.musicLyrics("").isEmpty)

        // it * 7 wraps into a byte, so index 40 gives 280 and stores 24; all 3000 such bytes must
        // come back unchanged.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        assertArrayEquals(bytes, Net.downloadBlob(Net.uploadBlob(bytes)!!))
        // An unknown blob id returns null rather than throwing.
        assertNull(Net.downloadBlob("no-such-blob"))
    }
}
