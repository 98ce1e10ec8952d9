package com.garriro.alma

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Memory store backed by `AlmaCore`: text chunks are added with remember and searched with recall. */
object Memory {
    data class Hit(val id: String, val kind: String, val text: String, val meta: JSONObject, val score: Double)

    private var core: AlmaCore.Memory? = null
    private var storePath: String? = null
    private val lock = Any()

    /** Open (or create) the on-disk store and load the embedder if present. Does nothing once initialised. */
    fun init(context: Context): Unit = synchronized(lock) {
        if (core != null) return
        // If AlmaCore yields no memory, core stays null: ready is false, remember and recall do
        // nothing, and a later init tries again.
        val m = AlmaCore.newMemory() ?: return
        val store = File(context.filesDir, "alma-mem.almem").absolutePath
        m.load(store)
        // Use the embedder file only when it exists in the app's files directory.
        val emb = File(context.filesDir, "alma-mem.emb")
        if (emb.exists()) m.setEmbedder(emb.absolutePath)
        // Set core last, after loading and the embedder, so ready never reports a half-set-up
        // store.
        core = m
        storePath = store
    }

    val ready get() = core != null

    /** Remember a chunk of [text], keyed by [id], bucketed by [kind]. Saves to disk. */
    fun remember(id: String, kind: String, text: String, meta: Map<String, String> = emptyMap()): Unit = synchronized(lock) {
        val m = core ?: return
        val chunk = JSONObject().put("id", id).put("kind", kind).put("text", text)
        if (meta.isNotEmpty()) chunk.put("meta", JSONObject().apply { meta.forEach { (k, v) -> put(k, v) } })
        m.add(chunk.toString())
        // Written to disk after every add, still under the lock.
        storePath?.let { m.save(it) }
    }

    /** Recall the top-[k] hits for [query]; an empty list if the store isn't ready or the result can't be parsed. */
    fun recall(query: String, k: Int = 3): List<Hit> = synchronized(lock) {
        val m = core ?: return emptyList()
        val q = JSONObject().put("q", query).put("k", k).toString()
        val out = m.query(q) ?: return emptyList()
        // An element missing id or text throws, so the whole result becomes an empty list; a
        // missing score gives NaN.
        runCatching {
            val a = JSONArray(out)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Hit(o.getString("id"), o.optString("kind"), o.getString("text"),
                    o.optJSONObject("meta") ?: JSONObject(), o.optDouble("score"))
            }
        }.getOrDefault(emptyList())
    }
}
