/*
 * Exercises TileMapView with native graphics so pixels can be read back. A local server plays the
 * tile source and answers every path with one solid green 256×256 PNG. The first test redraws
 * until the tiles have loaded, then checks the car marker's colour and the requested tile path.
 * The others drive touch events to pan, and call fit with zero, one and two points.
 */
package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TileMapViewTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val town = LatLng(12.62, 77.42)

    /**
     * layout fixes the view at w × h pixels, the viewport that the pixel and fit checks assume.
     */
    private fun laidOut(w: Int, h: Int) = TileMapView(context, null).apply {
        measure(w, h)
        layout(0, 0, w, h)
    }

    @Test fun drawsTheServedTilesUnderTheCarMarker() {
        val green = 0xFF28A05A.toInt()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(green) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Synchronized because the server's handler thread appends while the test thread reads it
        // for the failure message.
        val asked = java.util.Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            asked += ex.requestURI.path
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        // Tile requests go under this base, with the tile host kept as the first path segment.
        System.setProperty("stub.base", "http://127.0.0.1:${server.address.port}")
        try {
            val view = laidOut(320, 240)
            view.renderer.center = town
            view.renderer.zoom = 15
            view.renderer.location = town
            val shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
            val until = System.currentTimeMillis() + 10_000
            // Tiles load asynchronously, so the view is redrawn every 20 ms until a corner pixel
            // turns green or 10 s pass.
            do {
                view.draw(Canvas(shot))
                Thread.sleep(20)
            } while (shot.getPixel(20, 20) != green && System.currentTimeMillis() < until)
            assertEquals(green, shot.getPixel(20, 20))
            // The location equals the centre, so the marker is drawn at the middle pixel (160,
            // 120) of the 320×240 view.
            assertEquals(0xFF1A73E8.toInt(), shot.getPixel(160, 120))
            // Web Mercator tile numbers at zoom 15: x comes from longitude, and y (below) from the
            // Mercator projection of latitude. Together they name the tile holding the town.
            val x = ((town.lon + 180) / 360 * (1 shl 15)).toInt()
            val r = Math.toRadians(town.lat)
            val y = ((1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * (1 shl 15)).toInt()
            assertTrue(asked.toString(), "/tile.openstreetmap.org/15/$x/$y.png" in asked)
        } finally {
            System.clearProperty("stub.base")
            server.stop(0)
        }
    }

    @Test fun aDragPansTheMapAndTellsTheListener() {
        val view = laidOut(320, 240)
        view.renderer.center = town
        view.renderer.zoom = 15
        var panned = false
        view.setOnUserPan { panned = true }
        val t = SystemClock.uptimeMillis()
        // A down at x = 100, then moves to 150 and 200, 20 ms apart, all at the same y: a 100 px
        // rightward drag.
        for ((i, x) in listOf(100f, 150f, 200f).withIndex()) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            view.onTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, 100f, 0))
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200f, 100f, 0))
        assertTrue(panned)
        // Dragged 100 px east, the map now shows what lay 100 px west.
        assertEquals(town.lon - 100.0 / (256 shl 15) * 360, view.renderer.center.lon, 1e-9)
        assertEquals(town.lat, view.renderer.center.lat, 1e-9)
    }

    @Test fun fitShowsAllPointsAndTakesOneOrNone() {
        val r = laidOut(400, 300).renderer
        r.center = town
        r.zoom = 5
        // An empty list leaves the centre and zoom untouched.
        r.fit(emptyList())
        assertEquals(town to 5, r.center to r.zoom)
        // A single point is centred at zoom 17.
        r.fit(listOf(LatLng(1.0, 2.0)))
        assertEquals(17, r.zoom)
        assertEquals(1.0, r.center.lat, 1e-9)
        // About 1.1 km wide: zoom 15 shows some 1.6 km across 400 px, zoom 16 too little.
        r.fit(listOf(LatLng(12.620, 77.420), LatLng(12.625, 77.430)))
        assertEquals(15, r.zoom)
        // Longitude is the exact midpoint of the two points. The latitude midpoint is taken in
        // projected space, which is why its tolerance is looser.
        assertEquals(77.425, r.center.lon, 1e-9)
        assertEquals(12.6225, r.center.lat, 1e-4)
    }
}
