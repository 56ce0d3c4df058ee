/*
 * Renders MainActivity's decor view into an ARGB_8888 bitmap and saves it as a PNG. NATIVE
 * graphics mode makes the canvas draw real pixels.
 */
package com.quarano.dadhelper

import android.graphics.Bitmap
import android.graphics.Canvas

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * Starts the app as Android does (App, then MainActivity through its lifecycle) and writes a
 * screenshot of the screen to target/screenshot.png. Run by `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The decor view has a size only because setup has laid it out; a zero width or height
        // would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
