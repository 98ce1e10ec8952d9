/*
 * Runs the elder's MainActivity, the family side (FamilyActivity or FamilyLink) and a Peer socket
 * against the same relay, all sharing one pairing code. Every frame is sealed with
 * AlmaCore.sealText, and the tests check that only frames sealed with that code take effect. They
 * cover redirects, a numbered control session whose acks show as ✓ ok (#n), favourites with a
 * photo, the SOS contact, shared photos, and the call and location reports sent back to the
 * family.
 */
package com.garriro.alma

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A third socket on the relay, as another phone: sends frames sealed with any code. */
    private inner class Peer : WebSocketListener() {
        // A thread-safe list, since OkHttp calls onMessage on its own thread while the test thread
        // reads got.
        val got = CopyOnWriteArrayList<String>()
        // The socket opens as soon as a Peer is built.
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url("${Backend.ws}/family/demo").build(), this)
        override fun onMessage(webSocket: WebSocket, text: String) { got += text }
        fun send(code: String, json: String) = ws.send(AlmaCore.sealText(code, json)!!)
        /** Waits until this peer, the elder and the family are on the relay: the elder acks a bad control frame. */
        fun join(code: String, family: () -> Boolean) = Ui.waitFor("relay join") {
            // The frame is resent on every poll, so a copy gets through once the elder is
            // listening; the 100 ms pause lets the ack come back before got is checked.
            send(code, """{"type":"control","seq":0}"""); Thread.sleep(100); got.isNotEmpty() && family()
        }
    }

    /** A PNG made with Bitmap.compress, picked from the gallery as a content:// Uri. */
    private fun picture(name: String): Uri = Uri.parse("content://test/$name.png").also { u ->
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The supplier returns a new stream each time, so the Uri can be read more than once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(u) { ByteArrayInputStream(png.toByteArray()) }
    }

    private fun elder(): Activity {
        TestBackend.ensure()
        // Clears the roster left by an earlier test.
        ReflectionHelpers.setStaticField(RosterStore::class.java, "roster", null)
        // A fresh elder socket, whatever an earlier test left open.
        ReflectionHelpers.getStaticField<WebSocket?>(Family::class.java, "ws")?.cancel()
        ReflectionHelpers.setStaticField(Family::class.java, "ws", null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun type(a: Activity, label: String, text: String) {
        var n: SemanticsNode? = Ui.nodes(a).first { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text.contains(label) } }
        // The label is a child of the text field, so the walk climbs parents until a node offers
        // SetText.
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        n!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        Ui.settle()
    }

    /** Closes the family side's sockets and lets the UI settle: a Compose dispatch still pending when a test
     *  ends is dropped with the looper, and then no later test's UI runs. */
    private fun quiet(peer: Peer, closeFamily: () -> Unit) { peer.ws.close(1000, null); closeFamily(); Ui.settle(200) }

    /**
     * Only the latitude changes between fixes. time and elapsedRealtimeNanos both come from s, so
     * fix(41.380, 100) is stamped 100000 ms and 100 s of nanos.
     */
    private fun fix(lat: Double, s: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 2.17; accuracy = 5f; time = s * 1000; elapsedRealtimeNanos = s * 1_000_000_000
    }

    @Test
    fun familyPhoneDrivesTheEldersPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Resets Geofence's started, home and outside fields so that this test's fixes are the
        // first it sees.
        mapOf("started" to false, "home" to null, "outside" to false).forEach { (f, v) -> ReflectionHelpers.setStaticField(Geofence::class.java, f, v) }
        val elder = elder()
        val family = Robolectric.buildActivity(FamilyActivity::class.java).setup()
        val fam = family.get()
        Ui.waitFor("pairing code") { Pairing.get(app)?.let { Ui.has(fam, it) } == true }
        val code = Pairing.get(app)!!
        // The join finishes when the peer has received a frame and the family screen shows (#0).
        val peer = Peer().apply { join(code) { Ui.has(fam, "(#0)") } }

        type(fam, "Number to redirect", "600100200")
        Ui.click(fam, "Forward next call")
        Ui.waitFor("elder dials") { dialed().contains("600100200") }
        peer.send("ZZZZ-ZZZZ", """{"type":"redirect","number":"600999999"}""")
        // Both redirects come from one socket, the wrong code first; once 600500600 is dialed, the
        // other frame has already arrived and must have been ignored.
        peer.send(code, """{"type":"redirect","number":"600500600"}""")
        val after = ArrayList<String>()
        // Each read is kept, since the assertion below needs every number dialed across all the
        // polls.
        Ui.waitFor("second redirect") { after += dialed(); after.contains("600500600") }
        assertFalse(after.contains("600999999"))

        Ui.click(fam, "Start helping")
        // Start helping is seq 1, so its ack and an active control session arrive together; the
        // two adds, the SOS and the stop are seqs 2 to 5.
        Ui.waitFor("ack 1") { Ui.has(fam, "✓ ok (#1)") && RosterStore.controlActive }
        type(fam, "Name", "Lucía"); type(fam, "Phone number", "611000001")
        Ui.click(fam, "Add this grandchild")
        type(fam, "Name", "Pau"); type(fam, "Phone number", "611000002")
        Ui.click(fam, "Add a photo")
        val pick = shadowOf(fam).nextStartedActivityForResult
        // Answers the picker that the family screen started for a result, with the PNG's Uri.
        shadowOf(fam).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture("pau")))
        Ui.settle()
        assertTrue(Ui.has(fam, "Photo selected ✓"))
        Ui.click(fam, "Add this grandchild")
        Ui.waitFor("ack 3") { Ui.has(fam, "✓ ok (#3)") }
        type(fam, "SOS contact", "611000001")
        Ui.click(fam, "Set SOS")
        Ui.click(fam, "Stop helping")
        Ui.waitFor("ack 5") { Ui.has(fam, "✓ ok (#5)") && !RosterStore.controlActive }

        Ui.waitFor("home") { Ui.has(elder, "Llamar") }
        Ui.click(elder, "Llamar")
        Ui.waitFor("favourites, Pau's photo") {
            // Pau's photo shows as a node whose content description holds his name.
            Ui.has(elder, "Lucía") && Ui.nodes(elder).any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Pau") }
        }
        assertEquals(listOf("Lucía"), RosterStore.contacts.filter { it.sos }.map { it.name })

        // Call has no public constructor, so it is built by reflection with a null Phone and
        // adapter, and only a tel handle in its details.
        val call = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null), from(String::class.java, "c1"),
            from(InCallAdapter::class.java, null), from(String::class.java, app.packageName), from(Int::class.java, 35))
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:600300400")).build())
        val service = Robolectric.setupService(AlmaInCallService::class.java)
        // The in-call service reports the call, and the family side shows it as Called 600300400.
        service.onCallAdded(call)
        val lm = shadowOf(elder.getSystemService(LocationManager::class.java))
        // The two fixes are 100 s and about 330 m apart, and the family is expected to see Left
        // the safe zone.
        lm.simulateLocation(fix(41.380, 100))
        lm.simulateLocation(fix(41.383, 200))
        Ui.waitFor("recent calls") { Ui.has(fam, "Called 600300400") && Ui.has(fam, "Left the safe zone") }
        service.onCallRemoved(call)
        quiet(peer) { family.destroy() }
    }

    @Test
    fun sharedPhotoShowsOnFotos() {
        val elder = elder()
        val code = Pairing.generate(app)!!
        val link = FamilyLink().apply { connect(app) }
        val peer = Peer().apply { join(code) { link.events.isNotEmpty() } }
        Ui.waitFor("home") { Ui.has(elder, "Fotos") }
        Ui.click(elder, "Fotos")
        val before = Photos.received.size
        // A photo frame from the peer: the count grows by one, for the real share only, and Nadie
        // never shows.
        peer.send(code, """{"type":"photo","id":"00ff","name":"Nadie"}""")
        link.sharePhoto(app, picture("nieta"), "Marta", "nieta")
        Ui.waitFor("photo") { Ui.has(elder, "Marta, nieta") }
        // Extra settling gives a second photo time to arrive before the count is checked.
        Ui.settle(300)
        assertEquals(before + 1, Photos.received.size)
        assertFalse(Ui.has(elder, "Nadie"))
        quiet(peer, link::close)
    }
}
