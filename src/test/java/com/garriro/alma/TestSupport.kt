package com.garriro.alma

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garriro.alma.stubs.BackendServer
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Drives Compose screens under Robolectric through their semantics, as a user would tap them. */
object Ui {
    /** Lets frames and posted work run for [ms] of the main looper's clock. */
    fun settle(ms: Long = 100) {
        var left = ms
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); left -= 16 } while (left > 0)
    }

    /** Waits (real time for background threads, looper time for the UI) until [ok] holds. */
    fun waitFor(what: String, ok: () -> Boolean) {
        repeat(400) { settle(50); if (ok()) return; Thread.sleep(20) }
        fail("timed out waiting for $what")
    }

    private fun composeRoot(v: View): ViewRootForTest? = when {
        v is ViewRootForTest -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    /** The semantics after a layout pass: the window never draws here, so lazy lists would not lay out items. */
    fun nodes(a: Activity): List<SemanticsNode> {
        val root = composeRoot(a.window.decorView)?.apply { measureAndLayoutForTest() }?.semanticsOwner?.unmergedRootSemanticsNode ?: return emptyList()
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root)
        return out
    }

    fun texts(a: Activity): List<String> =
        nodes(a).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun has(a: Activity, text: String) = texts(a).any { it.contains(text) }

    /** Taps the nearest clickable node at or above the one showing [text]. */
    fun click(a: Activity, text: String) {
        val node = nodes(a).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) } }
            ?: fail("no \"$text\" on screen: ${texts(a)}").let { return }
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: fail("\"$text\" is not clickable")
        settle()
    }
}

/** The backend stand-in on the port that the build reserved and pointed the app at. */
object TestBackend {
    private val server by lazy {
        val port = System.getProperty("alma.backend.http").substringAfterLast(':').toInt()
        runCatching { BackendServer.start(port) }.getOrNull()
    }

    fun ensure() { server }
}
