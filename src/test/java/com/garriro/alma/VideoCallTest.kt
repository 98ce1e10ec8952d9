/*
 * Starts the video call activity under Robolectric and checks three things: that it is exported,
 * that its client fails only where WebRTC's native library cannot load on the JVM, and that the
 * hang-up button finishes it.
 */
package com.garriro.alma

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    /** The screen and its renderers come up; the client then stops where WebRTC loads its Android-only native engine. */
    @Test
    fun startRunsUpToTheNativeEngineAndHangUpCloses() {
        val errors = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val old = main.uncaughtExceptionHandler
        // The load error reaches the main thread uncaught, so it is collected instead of ending
        // the test. The old handler is restored in finally.
        main.setUncaughtExceptionHandler { _, e -> errors += e }
        try {
            val a = Robolectric.buildActivity(VideoCallActivity::class.java).setup().get()
            assertTrue(a.packageManager.getActivityInfo(a.componentName, 0).exported)
            Ui.waitFor("the client to start") { errors.isNotEmpty() }
            val e = errors.single()
            assertTrue("$e", e is UnsatisfiedLinkError && "jingle_peerconnection_so" in e.message.orEmpty())
            assertTrue(e.stackTrace.any { it.className == WebRtcClient::class.java.name })
            Ui.click(a, "Kapat")
            assertTrue(a.isFinishing)
        } finally {
            main.uncaughtExceptionHandler = old
        }
    }
}
