/*
 * Shared helpers for the Robolectric tests. Ui finds Compose semantics nodes in the activity's
 * window, reads their texts and invokes click actions. Because no draw pass runs, it advances the
 * main looper's clock and forces layouts between steps. TestBackend starts the local backend
 * server on first use, on the port named by a system property, and can swap its MockWebServer
 * dispatcher for the length of a block. dialed reads started ACTION_CALL intents, and
 * deviceContact registers a one-row contacts provider.
 */
package com.garriro.alma

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garriro.alma.stubs.BackendServer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Drives Compose screens under Robolectric through their semantics, as a user would tap them. */
object Ui {
    /** Lets frames and posted work run for [ms] of the main looper's clock. */
    fun settle(ms: Long = 100) {
        // Runs first, so a dispatch lost with the previous test's looper is queued again before
        // this test waits on frames.
        redispatchAfterLastTest()
        var left = ms
        do {
            // Steps of 16 ms until ms is used up, rounding up: settle(100) runs 7 steps for 112
            // ms, and settle(50) runs 4 steps for 64 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); left -= 16
            // Robolectric does not draw, and Compose lays out changed content while drawing: lay out here.
            WindowManagerGlobal.getInstance().windowViews.forEach { composeRoot(it)?.measureAndLayoutForTest() }
        } while (left > 0)
    }

    /**
     * The application seen on the last call. Robolectric gives each test a new one, so the
     * redispatch below runs once per test.
     */
    private var app: Any? = null

    /** Compose's main dispatcher outlives a test but the looper's queue doesn't: a dispatch still queued
     *  when the last test ended was dropped, and the dispatcher would wait for it forever. Post it again. */
    private fun redispatchAfterLastTest() {
        if (app === RuntimeEnvironment.getApplication()) return
        app = RuntimeEnvironment.getApplication()
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
        // Clearing both private flags lets the next dispatch schedule work again rather than count
        // on a callback that was dropped. If either field is absent, getDeclaredField throws
        // NoSuchFieldException.
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            d.javaClass.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
        d.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Waits (real time for background threads, looper time for the UI) until [ok] holds. */
    fun waitFor(what: String, ok: () -> Boolean) {
        // The check comes after each settle, so even a condition already true costs one 64 ms
        // settle. After 400 misses, about 8 s of sleeps and 25.6 s of looper time, the test fails.
        repeat(400) { settle(50); if (ok()) return; Thread.sleep(20) }
        fail("timed out waiting for $what")
    }

    /**
     * Depth-first search of the view tree that returns the first ViewRootForTest found.
     */
    private fun composeRoot(v: View): ViewRootForTest? = when {
        v is ViewRootForTest -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    fun nodes(a: Activity): List<SemanticsNode> {
        // Robolectric runs no draw pass, so lay the frame out as a device would before reading it.
        val view = composeRoot(a.window.decorView) ?: return emptyList()
        view.measureAndLayoutForTest()
        // The unmerged tree keeps each Text on the node that set it, so click search can climb
        // from the exact node.
        val root = view.semanticsOwner.unmergedRootSemanticsNode
        val out = ArrayList<SemanticsNode>()
        // Pre-order walk, parent before children in child order, which sets the order of texts
        // that tests compare as lists.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root)
        return out
    }

    fun texts(a: Activity): List<String> =
        nodes(a).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Substring match, so a short label also matches any longer text containing it.
     */
    fun has(a: Activity, text: String) = texts(a).any { it.contains(text) }

    /** Taps the nearest clickable node at or above the one showing [text]. */
    fun click(a: Activity, text: String) {
        val node = nodes(a).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) } }
            ?: fail("no \"$text\" on screen: ${texts(a)}").let { return }
        var n: SemanticsNode? = node
        // Climbs to the nearest ancestor with OnClick, so text inside a button triggers the
        // button.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        // A null n (no clickable ancestor) fails the test; the action's Boolean result is not
        // checked.
        n?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: fail("\"$text\" is not clickable")
        settle()
    }
}

/** The backend stand-in on the port that the build reserved and pointed the app at. */
object TestBackend {
    private val server by lazy {
        // Takes the part after the last colon, e.g. "host:8787" gives 8787. A missing property
        // throws.
        val port = System.getProperty("alma.backend.http").substringAfterLast(':').toInt()
        // A failed start, such as a port already in use, leaves server null, and the lazy value
        // never retries.
        runCatching { BackendServer.start(port) }.getOrNull()
    }

    fun ensure() { server }

    /** Runs [block] while the stand-in answers with [answer], given each request and its usual dispatcher. */
    fun answering(answer: (RecordedRequest, Dispatcher) -> MockResponse, block: () -> Unit) {
        val web = BackendServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as MockWebServer
        val served = web.dispatcher
        web.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request, served) }
        // finally restores the usual dispatcher even if block throws, so later requests get normal
        // answers.
        try { block() } finally { web.dispatcher = served }
    }
}

/** Numbers the app asked the system to call (ACTION_CALL) since the last look. */
fun dialed(): List<String> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
    .filter { it.action == Intent.ACTION_CALL }.map { it.data!!.schemeSpecificPart }.toList()

/** The device address book holding one contact, for list queries and number look-ups alike. */
fun deviceContact(name: String, number: String) = ShadowContentResolver.registerProviderInternal("com.android.contacts",
    object : ContentProvider() {
        // Every query returns this single row whatever the URI or selection, which is why list
        // queries and number look-ups both find it.
        val row = mapOf("display_name" to name, "data1" to number, "contact_id" to 1, "starred" to 0)
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(p!!.map { row[it] }) }
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    })
