/*
 * Drives the in-call service, DialerActivity, InCallActivity and CallManager with Call objects
 * built by reflection, whose adapter records each telecom method name in ops. The tests follow a
 * call through add, set and remove, the same order in which telecom reports it, and read dialed
 * numbers through dialed().
 */
package com.garriro.alma

import android.Manifest.permission.BIND_INCALL_SERVICE
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.GET_META_DATA
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.telecom.*
import android.telecom.CallAudioState.ROUTE_EARPIECE
import android.telecom.CallAudioState.ROUTE_SPEAKER
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.ReflectionHelpers.callConstructor

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built once per test method, since JUnit makes a new PhoneTest for each.
     */
    private val svc = Robolectric.setupService(AlmaInCallService::class.java)
    /** What the app asked telecom to do with its calls. */
    private val ops = mutableListOf<String>()

    /** Telecom hands the in-call service a call from [number] in [state]. */
    private fun add(number: String, state: Int): Call {
        // Every IInCallAdapter method only appends its name and returns null, so answering,
        // hanging up and rejecting are recorded but change no call state.
        val telecom = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java),
            InvocationHandler { _, m, _ -> ops += m.name; null }) as IInCallAdapter
        // Wrapping the proxy in an InCallAdapter routes the call's own commands into ops.
        val c = callConstructor(Call::class.java, from(Phone::class.java, null), from(String::class.java, number),
            from(InCallAdapter::class.java, InCallAdapter(telecom)), from(String::class.java, app.packageName), from(Int::class.javaPrimitiveType!!, 35))
        shadowOf(c).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:$number")).setState(state).build())
        // Both the details and the shadow's own state are set, so either reading sees the same
        // state.
        shadowOf(c).setState(state)
        // Registering with the shadow first puts the call in the service's list before onCallAdded
        // runs.
        shadowOf(svc).addCall(c); svc.onCallAdded(c)
        return c
    }

    /**
     * triggerStateChanged fires the call's registered callbacks after the state is set.
     */
    private fun set(c: Call, state: Int) { shadowOf(c).setState(state); shadowOf(c).triggerStateChanged(state) }
    private fun remove(c: Call) { shadowOf(svc).removeCall(c); svc.onCallRemoved(c) }

    @Test
    fun telIntentIsCalledOnceConfirmedAndDialerCloses() {
        val tel = Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", "*600#", null))
        // Both a tel VIEW and a plain DIAL must resolve to DialerActivity.
        for (i in listOf(tel, Intent(Intent.ACTION_DIAL))) assertEquals(DialerActivity::class.java.name, app.packageManager.resolveActivity(i, 0)!!.activityInfo.name)
        // Cancel dials nothing and confirm dials the number as given; either way the activity
        // finishes.
        for ((button, calls) in listOf(DialogInterface.BUTTON_NEGATIVE to listOf(), DialogInterface.BUTTON_POSITIVE to listOf("*600#"))) {
            val a = Robolectric.buildActivity(DialerActivity::class.java, tel).create().get()
            assertEquals(listOf<String>(), dialed())
            val ask = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("¿Llamar a *600#?", shadowOf(ask).message)
            ask.getButton(button).performClick(); Ui.settle()
            assertEquals(calls, dialed())
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun incomingCallScreenAnswersHangsUpRejectsAndCloses() {
        // The service must declare BIND_INCALL_SERVICE and the in-call UI metadata for telecom to
        // bind it as the call screen.
        val info = app.packageManager.queryIntentServices(Intent(InCallService.SERVICE_INTERFACE).setPackage(app.packageName), GET_META_DATA).single().serviceInfo
        assertEquals(BIND_INCALL_SERVICE, info.permission)
        assertTrue(info.metaData.getBoolean(TelecomManager.METADATA_IN_CALL_SERVICE_UI))
        deviceContact("Lucía", "600111222")
        // Takes the activity the service started, checks that it is InCallActivity and builds it
        // from that intent.
        fun screen() = shadowOf(app).nextStartedActivity.also { assertEquals(InCallActivity::class.java.name, it.component!!.className) }
            .let { Robolectric.buildActivity(InCallActivity::class.java, it).setup().get() }.also { Ui.settle() }
        val c = add("600111222", Call.STATE_RINGING)
        val a = screen()
        assertTrue(Ui.has(a, "Te llama") && Ui.has(a, "Lucía") && Ui.has(a, "Rechazar"))
        // The adapter changes nothing, so the test moves the call to ACTIVE itself.
        Ui.click(a, "Contestar")
        set(c, Call.STATE_ACTIVE); Ui.settle()
        assertTrue(Ui.has(a, "En llamada") && Ui.has(a, "Colgar") && !Ui.has(a, "Contestar"))
        Ui.click(a, "Colgar")
        remove(c); Ui.settle()
        assertTrue(a.isFinishing)
        add("600999000", Call.STATE_RINGING)
        Ui.click(screen(), "Rechazar")
        // Each button sent exactly one telecom command, in the order pressed.
        assertEquals(listOf("answerCall", "disconnectCall", "rejectCall"), ops)
    }

    @Test
    fun cascadeDialsNextOnlyAfterAnUnansweredCallEnds() {
        CallManager.beginCascade(app, listOf("111", "222", "333"))
        assertEquals(listOf("111"), dialed())
        val c1 = add("111", Call.STATE_DIALING)
        set(c1, Call.STATE_DISCONNECTED); remove(c1)  // both report the same end: one step
        // No next number after the first settle and 222 after the next one: the two waits bracket
        // the pause between steps.
        Ui.settle(700); assertEquals(emptyList<String>(), dialed())
        Ui.settle(200); assertEquals(listOf("222"), dialed())
        // An answered call stops the cascade once it ends.
        val c2 = add("222", Call.STATE_DIALING)
        set(c2, Call.STATE_ACTIVE); remove(c2)
        Ui.settle(1000); assertEquals(emptyList<String>(), dialed())
        // The user hanging up ends the cascade too.
        CallManager.beginCascade(app, listOf("444", "555")); dialed()
        val c3 = add("444", Call.STATE_DIALING)
        CallManager.hangup(); remove(c3)
        Ui.settle(1000); assertEquals(emptyList<String>(), dialed())
    }

    @Test
    fun familyRedirectHangsUpAndDialsTheGivenNumberInsteadOfTheCascade() {
        CallManager.beginCascade(app, listOf("111", "222")); dialed()
        val c = add("111", Call.STATE_DIALING)
        CallManager.redirect(app, "600777888")
        // The redirect first hangs up the call in progress.
        assertEquals(listOf("disconnectCall"), ops)
        remove(c)
        Ui.settle(1000)
        // Only the given number is dialed, not 222 from the cascade.
        assertEquals(listOf("600777888"), dialed())
    }

    @Test
    fun audioRouteFollowsProximity() {
        val sm = svc.getSystemService(SensorManager::class.java)
        // With a maximum range of 5, a reading of 0 is the near case and 5 the far one in the
        // checks below.
        val prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sm).addSensor(prox)
        fun sense(cm: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(prox).setValues(floatArrayOf(cm)).build())
        val c = add("600111222", Call.STATE_DIALING)
        // The speaker is used while dialing.
        assertEquals(ROUTE_SPEAKER, svc.callAudioState.route)
        set(c, Call.STATE_ACTIVE)
        // Near moves an active call to the earpiece, and far moves it back.
        sense(0f); assertEquals(ROUTE_EARPIECE, svc.callAudioState.route)
        sense(5f); assertEquals(ROUTE_SPEAKER, svc.callAudioState.route)
        remove(c)
        // Removing the call unregisters the proximity listener.
        assertFalse(shadowOf(sm).hasListener(svc))
    }
}
