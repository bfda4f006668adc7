package com.obtevan.myandroidauto

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarLinkService
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start command (README): runs the app in Robolectric with the stand-in server. It starts
 * stubs/server.py (its console goes to target/stub-server.log), starts the car link, opens
 * MainActivity, lets the main looper run a few seconds, prints the texts on screen and writes
 * target/start-app.png. Not named *Test, so the plain test run leaves it out; `-Dtest=StartApp`
 * selects it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp-xhdpi")
class StartApp {
    @Test fun start() {
        val port = ServerSocket(0).use { it.localPort }
        val log = File("target/stub-server.log")
        val stubs = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(true)
            .redirectOutput(log).start()
        try {
            // Ready once it takes connections.
            for (i in 0 until 100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break; Thread.sleep(100) }
            System.setProperty("stub.base", "http://127.0.0.1:$port")
            println("stand-in server on 127.0.0.1:$port (its console: $log); car link on port ${CarLinkService.PORT}")
            val service = Robolectric.buildService(CarLinkService::class.java, Intent()).create().startCommand(0, 1)
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = a.window.decorView
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            // Each second draws a frame, as the screen would; the splash plays out over them.
            repeat(5) {
                screen.draw(Canvas(shot))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
            println("--- on screen:")
            texts(screen).forEach { println("  $it") }
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { d ->
                println("--- dialog:")
                texts(d.window!!.decorView).forEach { println("  $it") }
            }
            shot.eraseColor(0)
            screen.draw(Canvas(shot))
            val png = File("target/start-app.png")
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("--- screenshot: ${png.absolutePath}")
            service.destroy()
        } finally {
            stubs.destroy()
            System.clearProperty("stub.base")
        }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is EditText -> listOf("[${v.text.ifEmpty { v.hint ?: "" }}]")
        v is TextView -> listOfNotNull(v.text.toString().takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
