package com.garriro.alma

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Mix offered when no particular music style is chosen. */
val Popurri = MusicStyle("sorpresa", "Popurr\u00ed")

/**
 * Plain HTTP helpers against the backend: news, music, images and opaque blobs.
 */
object Net {
    private val BASE = Backend.http
    private val client = OkHttpClient()
    // OkHttp's post() needs a body, so bodyless POSTs send this empty one.
    private val EMPTY = ByteArray(0).toRequestBody()
    private val EMPTY_LYRICS = Lyrics(false, emptyList())

    /** News language: Catalan if the device locale is Catalan, otherwise Spanish. */
    fun newsLang(): String =
        if (java.util.Locale.getDefault().language == "ca") "ca" else "es"

    /** News items for the Noticias tab, in the given lang. Failure ⇒ []. */
    fun news(lang: String = newsLang()): List<NewsItem> = runCatching {
        // `return` inside the inline runCatching leaves news() itself, so a failed request returns
        // [] directly without reaching getOrDefault.
        val arr = JSONArray(get("/news?lang=$lang") ?: return emptyList())
        List(arr.length()) {
            val o = arr.getJSONObject(it)
            NewsItem(
                title = o.optString("title"),
                body = o.optString("body"),
                // blank image/audio fields mean "none"
                imageUrl = o.optString("image").takeIf { s -> s.isNotBlank() },
                audioUrl = o.optString("audio").takeIf { s -> s.isNotBlank() },
            )
        }
    }.getOrDefault(emptyList())

    /** Streaming URL for a news item's audio (GET /news/audio/{id}). */
    fun newsAudioUrl(id: String): String = "$BASE/news/audio/$id"

    /** GET /api/music?style= → temas del estilo. Each item: {id,title,url}. Failure ⇒ []. */
    fun music(style: String): List<Song> = runCatching {
        val arr = JSONArray(get("/api/music?style=$style") ?: return emptyList())
        List(arr.length()) { songOf(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /** Estilos: GET /api/music/styles → [{slug,label}, …]; se descartan los que tengan
     *  slug o label vacío. Failure ⇒ []. */
    fun musicStyles(): List<MusicStyle> = runCatching {
        val arr = JSONArray(get("/api/music/styles") ?: return emptyList())
        List(arr.length()) {
            val o = arr.getJSONObject(it)
            MusicStyle(o.optString("slug"), o.optString("label"))
        }.filter { it.slug.isNotBlank() && it.label.isNotBlank() }
    }.getOrDefault(emptyList())

    /** Búsqueda libre: GET /api/music/search?q= . Consulta vacía o failure ⇒ []. */
    fun musicSearch(query: String): List<Song> = runCatching {
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        val path = "/api/music/search?q=" + java.net.URLEncoder.encode(q, "UTF-8")
        val arr = JSONArray(get(path) ?: return emptyList())
        List(arr.length()) { songOf(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /** Una ficha {id,title,url} → Song. La url se absolutiza contra BASE solo si empieza por "/". */
    private fun songOf(o: JSONObject): Song {
        val raw = o.optString("url")
        // "/a.mp3" becomes BASE + "/a.mp3". Any other value, absolute or blank, is kept as is.
        val abs = if (raw.startsWith("/")) "$BASE$raw" else raw
        return Song(title = o.optString("title"), url = abs, id = o.optString("id"))
    }

    /** POST /api/music/next con el estilo, liked/disliked/recent y count → los siguientes
     *  temas. Failure → []. */
    fun musicNext(style: String, liked: List<String>, disliked: List<String>, recent: List<String>, count: Int = 6): List<Song> = runCatching {
        val body = JSONObject().apply {
            put("style", style)
            put("liked", JSONArray(liked))
            put("disliked", JSONArray(disliked))
            put("recent", JSONArray(recent))
            put("count", count)
        }.toString()
        val resp = post("/api/music/next", body.toRequestBody(JSON)) ?: return emptyList()
        val arr = JSONArray(resp)
        List(arr.length()) { songOf(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    // Declared below its use in musicNext, but all object properties are initialized before any
    // function of Net can run.
    private val JSON = "application/json".toMediaType()

    /** Letras: GET /api/music/lyrics/{id} → {synced, lines:[{t?,text}]}.
     *  Vacías si el id está en blanco o falla la red/el parseo. */
    fun musicLyrics(id: String): Lyrics = runCatching {
        if (id.isBlank()) return EMPTY_LYRICS
        val resp = get("/api/music/lyrics/" + java.net.URLEncoder.encode(id, "UTF-8")) ?: return EMPTY_LYRICS
        val o = JSONObject(resp)
        val arr = o.optJSONArray("lines") ?: JSONArray()
        val lines = List(arr.length()) {
            val ln = arr.getJSONObject(it)
            // A missing "t" gives an unsynced line. A non-numeric "t" throws, which empties the
            // whole Lyrics.
            LyricLine(if (ln.has("t")) ln.getLong("t") else null, ln.optString("text"))
        }
        // A missing "synced" reads as false.
        Lyrics(o.optBoolean("synced"), lines)
    }.getOrDefault(EMPTY_LYRICS)

    /** POST /api/music/play/{id} — fire-and-forget, failures ignoradas. */
    fun play(id: String) {
        if (id.isBlank()) return
        runCatching { post("/api/music/play/$id", EMPTY) }
    }

    /** POST /api/music/dislike/{id} — fire-and-forget, failures ignoradas. */
    fun dislike(id: String) {
        if (id.isBlank()) return
        runCatching { post("/api/music/dislike/$id", EMPTY) }
    }

    /** An image by url, downscaled so a large JPEG doesn't freeze the UI thread.
     *  {@code maxPx} caps the longest edge (default 1280px). Returns null on any failure. */
    fun image(url: String, maxPx: Int = 1280): Bitmap? = runCatching {
        val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        } ?: return null
        // Read the bounds without decoding pixels, then pick a power-of-two inSampleSize.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds this call returns no bitmap; it only fills outWidth and
        // outHeight in opts.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // Halve until the longest edge fits: 4000x3000 with maxPx 1280 goes 4000 → 2000 → 1000, so
        // sample is 4. Integer division means 2561 px stops at 2 (2561/2 = 1280). If the bounds
        // could not be read, the edges are -1, the loop never runs and sample stays 1.
        while (maxOf(opts.outWidth, opts.outHeight) / sample > maxPx) sample *= 2
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()

    /** Subir un blob a /blob. Devuelve el id devuelto por el servidor, o null si falla. */
    fun uploadBlob(cipher: ByteArray): String? = runCatching {
        val resp = post("/blob", cipher.toRequestBody()) ?: return null
        // A blank or missing "id" counts as failure.
        JSONObject(resp).optString("id").takeIf { it.isNotBlank() }
    }.getOrNull()

    /** Descargar un blob por id. Devuelve sus bytes o null si falla. */
    fun downloadBlob(id: String): ByteArray? = runCatching {
        client.newCall(Request.Builder().url("$BASE/blob/$id").build()).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        }
    }.getOrNull()

    // Non-2xx responses give null. Exceptions propagate to the callers' runCatching. execute()
    // blocks, so callers must run off the main thread; there Android throws and every helper would
    // just yield its failure value.
    private fun get(path: String): String? =
        client.newCall(Request.Builder().url(BASE + path).build()).execute().use { r ->
            if (r.isSuccessful) r.body?.string() else null
        }

    private fun post(path: String, body: okhttp3.RequestBody): String? =
        client.newCall(Request.Builder().url(BASE + path).post(body).build()).execute().use { r ->
            if (r.isSuccessful) r.body?.string() else null
        }
}
