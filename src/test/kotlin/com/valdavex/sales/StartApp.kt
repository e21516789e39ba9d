/*
 * The start command of the README: MainActivity under Robolectric against the stub backend on
 * localhost. It prints the first screen as text (the Compose semantics tree) and, where native
 * graphics load (-Drobolectric.graphicsMode=NATIVE, x86_64), saves it to target/start-screen.png.
 * It runs only when named (-Dtest=StartApp).
 */
package com.valdavex.sales

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartApp : AppTest(username = null) {
    @Test
    fun start() {
        compose.waitForIdle()
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start-screen.png")
        }
    }
}
