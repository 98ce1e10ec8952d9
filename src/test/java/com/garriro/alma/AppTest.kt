package com.garriro.alma

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun splashThenHomeTiles() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.settle(100)
        assertTrue(Ui.has(a, "ALMA"))
        Ui.waitFor("home") { Ui.has(a, "Llamar") }
        for (t in listOf("Ajustes", "Fotos", "Prensa", "Canciones", "Ràdio", "Alma", "Llamar")) assertTrue(t, Ui.has(a, t))
    }
}
