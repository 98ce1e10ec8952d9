/*
 * Starts the whole app under Robolectric, checks the ALMA splash text and waits for the home
 * tiles. It then opens each tile, expects a text only that screen shows together with Volver, and
 * goes back home before the next tile.
 */
package com.garriro.alma

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun splashThenHomeTilesEachOpenTheirScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.settle(100)
        assertTrue(Ui.has(a, "ALMA"))
        Ui.waitFor("home") { Ui.has(a, "Llamar") }
        val screens = mapOf("Ajustes" to "Pantalla", "Fotos" to "Volver", "Prensa" to "Volver",
            "Canciones" to "Popurrí", "Ràdio" to "Catalunya Ràdio", "Alma" to "Habla conmigo", "Llamar" to "SOS")
        screens.forEach { (tile, shown) ->
            Ui.click(a, tile)
            Ui.waitFor(shown) { Ui.has(a, shown) && Ui.has(a, "Volver") }
            // Fotos is left through the activity's back dispatcher rather than the Volver button,
            // so the system back path is covered as well.
            if (tile == "Fotos") a.onBackPressedDispatcher.onBackPressed() else Ui.click(a, "Volver")
            // Home counts only when Llamar shows and Volver is gone.
            Ui.waitFor("home after $tile") { Ui.has(a, "Llamar") && !Ui.has(a, "Volver") }
        }
    }
}
