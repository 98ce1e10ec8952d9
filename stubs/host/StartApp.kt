// Host for starting the app on this machine, where no Android device exists: Robolectric plays the
// device. It starts the backend stand-in, launches MainActivity (or the activity named by the
// system property alma.start, e.g. FamilyActivity), waits for its first real screen and saves a
// screenshot to target/screenshots/. Run it with the start command in README.md.
package com.garriro.alma

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        TestBackend.ensure()
        val name = System.getProperty("alma.start") ?: "MainActivity"
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName("com.garriro.alma.$name") as Class<out Activity>
        val activity = Robolectric.buildActivity(cls).setup().get()
        Ui.waitFor("the first screen") { Ui.texts(activity).let { it.isNotEmpty() && it != listOf("ALMA") } }
        Ui.settle(500)
        println("$name shows: " + Ui.texts(activity))
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
