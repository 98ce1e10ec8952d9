package com.garriro.alma

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.concurrent.thread
import org.json.JSONObject

// The Family Sync merged roster, surfaced as Compose state: the shown list is the
// latest snapshot's favorites. The staleness deadline is a wall-clock timer: when
// it fires we locally END the session through the roster and re-render from its
// fresh snapshot, so a control session never stays stuck on this device.
object RosterStore {
    private const val PREFS = "alma"
    private const val SNAP = "roster_snapshot"
    // A safeguard so that a control session with no ACK never stays stuck on this device alone.
    private const val TIMEOUT_MS = 600_000L // 10 min

    private var appCtx: Context? = null
    private var roster: AlmaCore.Roster? = null
    private val lock = Any()
    private val main = Handler(Looper.getMainLooper())

    val contacts = mutableStateListOf<Contact>()
    var sosPhone by mutableStateOf<String?>(null)
        private set
    var controlActive by mutableStateOf(false)
        private set

    // Downloaded photo cache: blob_id → bitmap.
    private val photoCache = HashMap<String, Bitmap>()

    /**
     * Safe to call more than once: the roster is created only if missing. A stored snapshot is
     * rendered here on the caller's thread, not posted to main.
     */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        synchronized(lock) { if (roster == null) roster = AlmaCore.newRoster() }
        prefs(ctx).getString(SNAP, null)?.let { render(ctx, it) }
    }

    /** Load device contacts into the shown list. */
    fun loadDeviceContacts(ctx: Context) {
        // The contacts are loaded on the caller's thread, and only the list change is posted to
        // main. The next render clears these and shows only roster favorites.
        val device = Contacts.loadAll(ctx)
        main.post {
            // A stored roster snapshot is the shown list; device contacts only stand in without one.
            if (prefs(ctx).getString(SNAP, null) != null) return@post
            contacts.clear()
            contacts.addAll(device)
        }
    }

    /** Control envelope arrived. Merge it into the roster, persist and re-render
     *  the fresh snapshot, then acknowledge the envelope's seq with the status. */
    fun applyControl(ctx: Context, envJson: String) {
        // The roster is created here too, so an envelope that arrives before init still merges.
        val result = synchronized(lock) {
            if (roster == null) roster = AlmaCore.newRoster()
            roster?.applyLocal(envJson)
        } ?: return
        // If the result doesn't parse, nothing is persisted and no ack is sent.
        val obj = runCatching { JSONObject(result) }.getOrNull() ?: return
        obj.optJSONObject("snapshot")
            ?.toString()
            ?.let { snapshot ->
                prefs(ctx).edit().putString(SNAP, snapshot).apply()
                main.post { render(ctx, snapshot) }
            }
        // An envelope without seq, or one that doesn't parse, is acked with -1.
        val seq = runCatching { JSONObject(envJson).optLong("seq", -1) }
            .getOrDefault(-1L)
        // The ack is sent even when the result carries no snapshot.
        Family.sendControlAck(seq, obj.optString("status"))
    }

    /** The staleness deadline hit: end the session locally through the roster,
     *  then persist and render its fresh snapshot. */
    private fun endSessionLocally() {
        // This runs on main via endRunnable, so it calls render directly instead of posting.
        val result = synchronized(lock) { roster?.endSession() } ?: return
        val ctx = appCtx ?: return
        JSONObject(result).optJSONObject("snapshot")
            ?.toString()
            ?.let { snapshot ->
                prefs(ctx).edit().putString(SNAP, snapshot).apply()
                render(ctx, snapshot)
            }
    }

    /** Re-arm the local deadline after each render: TIMEOUT_MS after the last
     *  snapshot with an active control session, the session ends on this device. */
    private fun armTimeout() {
        // Only one deadline is ever pending. Each render restarts the full 10 minutes, and an
        // inactive session just cancels it.
        main.removeCallbacks(endRunnable)
        if (controlActive) main.postDelayed(endRunnable, TIMEOUT_MS)
    }

    /**
     * A single instance, so removeCallbacks matches the one that was posted.
     */
    private val endRunnable = Runnable { endSessionLocally() }

    private fun render(ctx: Context, snapshotJson: String) {
        val snap = runCatching { JSONObject(snapshotJson) }.getOrNull() ?: return
        controlActive = snap.optBoolean("control_active", false)
        // isNull is checked first because org.json's optString turns JSON null into the text
        // "null".
        sosPhone = if (snap.isNull("sos")) null else snap.optString("sos").ifBlank { null }
        val favs = snap.optJSONArray("favorites")
        // Each render replaces the whole list, so device contacts loaded earlier disappear.
        contacts.clear()
        favs?.let {
            for (i in 0 until it.length()) {
                val o = it.getJSONObject(i)
                val blob = if (o.isNull("photo_blob")) null
                    else o.optString("photo_blob").ifBlank { null }
                contacts.add(Contact(o.optString("name"), o.optString("phone"),
                    blob?.let { photoCache[it] }, true, o.optBoolean("sos", false)))
                // Resolve the photo once if not cached (off-thread); re-renders
                // from the cached snapshot when it lands.
                if (blob != null && !photoCache.containsKey(blob)) resolvePhoto(ctx, blob)
            }
        }
        armTimeout()
    }

    /**
     * Without a pairing nothing is fetched and the photo stays null. Failures aren't cached, so
     * every render tries again.
     */
    private fun resolvePhoto(ctx: Context, blobId: String) {
        val pairing = Pairing.get(ctx) ?: return
        thread {
            val sealed = Net.downloadBlob(blobId) ?: return@thread
            val plain = AlmaCore.open(pairing, sealed) ?: return@thread
            val bmp = BitmapFactory.decodeByteArray(plain, 0, plain.size) ?: return@thread
            // The cache is written on main, the thread that posted renders run on.
            main.post {
                photoCache[blobId] = bmp
                // This re-renders the last persisted snapshot, not the one that asked for the
                // photo.
                prefs(ctx).getString(SNAP, null)?.let { render(ctx, it) }
            }
        }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
