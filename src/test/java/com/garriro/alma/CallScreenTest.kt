/*
 * Drives the Llamar, SOS and Ajustes screens of MainActivity under Robolectric, with the roster
 * written straight into the app's shared preferences beforehand. Permission dialogs are answered
 * by hand through answer. The tests read dialed() once before an action, so the later assertion
 * sees only what that action dialed.
 */
package com.garriro.alma

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("alma", 0)

    /**
     * Writes a roster snapshot as JSON. A null sos becomes a JSON null, and Pedro is marked sos
     * only when sos is his number, so roster("600222333") gives "sos":"600222333" with Pedro's
     * flag true. commit writes synchronously, before the activity reads it.
     */
    private fun roster(sos: String?) = prefs.edit().putString("roster_snapshot", """{"control_active":false,"sos":${sos?.let { "\"$it\"" }},
        "favorites":[{"name":"Lucía","phone":"600111222","sos":false},{"name":"Pedro","phone":"600222333","sos":${sos == "600222333"}}],"last_seq":1}""").commit()

    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { a -> Ui.waitFor("home") { Ui.has(a, "Llamar") } }

    /** The user answers the activity's pending permission dialog, granting all it asks or nothing. */
    private fun answer(a: Activity, grant: Boolean): List<String> {
        val ask = shadowOf(a).lastRequestedPermission.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*ask)
        // Delivers the result the way Robolectric routes a permission request back to the
        // activity; each entry is 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED), the same for
        // every permission asked.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", shadowOf(a).lastRequestedPermission.requestCode, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, ask).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(ask.size) { if (grant) 0 else -1 }))
        return ask.toList()
    }

    @Test
    fun llamarShowsRosterOverDeviceContactsAndCallsAfterPermission() {
        roster(null)
        deviceContact("Vecino", "600999000")
        // Contacts are readable, so the device contact Vecino could be listed; the assertion below
        // shows that the roster takes its place.
        shadowOf(app).grantPermissions(READ_CONTACTS)
        val a = home()
        answer(a, false)  // the start-up permission dialog
        Ui.click(a, "Llamar")
        Ui.waitFor("roster") { Ui.has(a, "Pedro") }
        assertFalse(Ui.has(a, "Vecino"))
        dialed()
        Ui.click(a, "Lucía")
        // Without CALL_PHONE the tap dials nothing and asks for that one permission; once it is
        // granted, the held call goes to Lucía's number.
        assertEquals(emptyList<String>(), dialed())
        assertEquals(listOf(CALL_PHONE), answer(a, true))
        assertEquals(listOf("600111222"), dialed())
        Ui.click(a, "Volver")
        assertTrue(Ui.has(a, "Ajustes"))
    }

    @Test
    fun sosToastsWithoutContactAndCascadesFromTheSosNumber() {
        roster(null)
        shadowOf(app).grantPermissions(CALL_PHONE)
        val a = home()
        Ui.click(a, "Llamar")
        Ui.click(a, "SOS")
        // With no SOS number in the roster the button shows the sos_unset toast instead of
        // dialing.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.sos_unset)))
        roster("600222333")
        // Reloads the rewritten snapshot while the Llamar screen stays open.
        RosterStore.init(a)
        dialed()
        Ui.click(a, "SOS")
        assertEquals(listOf("600222333"), dialed())
    }

    @Test
    fun settingsChoicesReachTheActivity() {
        val a = home()
        val pm = app.packageManager
        val dialer = ComponentName(app, DialerActivity::class.java)
        Ui.click(a, "Ajustes")
        assertTrue(Ui.has(a, "Fijada") && Ui.has(a, "Libre"))
        assertFalse(Ui.has(a, "Aplicación de teléfono"))
        Ui.click(a, "Libre")
        // Each default is the opposite of the expected value, so a missing key fails the check.
        assertFalse(prefs.getBoolean("pin_app", true))
        Ui.click(a, "Teléfono")
        assertTrue(prefs.getBoolean("dialer_opt_out", false))
        // Opting out disables DialerActivity in the package manager; choosing ALMA enables it
        // again.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(dialer))
        Ui.click(a, "ALMA")
        assertFalse(prefs.getBoolean("dialer_opt_out", true))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dialer))
        Ui.click(a, "Fijada")
        assertTrue(prefs.getBoolean("pin_app", false))
        assertFalse(Ui.has(a, "Aplicación de teléfono"))
        Ui.click(a, "Volver")
        assertTrue(Ui.has(a, "Llamar"))
    }
}
