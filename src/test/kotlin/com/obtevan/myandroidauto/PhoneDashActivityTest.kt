/*
 * Tests `PhoneDashActivity`'s cards against the saved card order, a simulated OBD link and a photo
 * folder served locally. `quiet` sends map tiles and the default photo source to an unreachable
 * local port. `stop` takes the activity through pause, stop and destroy, then ends any service.
 * Private views and rows are read by reflection through `field` and `cards`. The `until` helper
 * alternates real sleeps with main-looper time so background loads and timed card changes can both
 * happen.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.PhotoSource
import com.obtevan.myandroidauto.obd.ObdLink
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneDashActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var dash: ActivityController<PhoneDashActivity>? = null
    private var service: ServiceController<CarLinkService>? = null

    @Before fun quiet() {
        // Map tiles and photo lookups fail fast here instead of going out.
        System.setProperty("stub.base", "http://127.0.0.1:9")
        // Points the photo source at the unreachable address too, with the value 2 used
        // throughout.
        PhotoSource.save(context, "http://127.0.0.1:9/", 2)
    }

    @After fun stop() {
        // Calls are chained with `?.`, so a test that never opened the screen skips this.
        dash?.pause()?.stop()?.destroy()
        service?.destroy()
        System.clearProperty("stub.base")
    }

    /**
     * Keeps the controller so `stop` can tear the activity down. Then gives the main looper 100
     * ms.
     */
    private fun open(): PhoneDashActivity = Robolectric.buildActivity(PhoneDashActivity::class.java).setup()
        .also { dash = it }.get().also { idle(100) }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets background work finish, advancing the main looper by [step] ms at a time. */
    private fun until(step: Long = 100, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20); idle(step)
        }
    }

    /**
     * Reads a private field of the activity by name. A wrong name throws, and a wrong type fails
     * where the result is used as `T`.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> PhoneDashActivity.field(name: String) =
        PhoneDashActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * The named row's children, in layout order.
     */
    private fun PhoneDashActivity.cards(row: String) = field<ViewGroup>(row).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    @Test fun cardsFollowTheSavedOrderAndALeftOutKeyHidesItsCard() {
        context.getSharedPreferences("carsession", Context.MODE_PRIVATE).edit()
            .putString("dashOrder", "clock,map,audio,compass").commit()
        val a = open()
        assertEquals(listOf(a.field<View>("clockBox"), a.field("mapBox")), a.cards("topRow"))
        assertEquals(listOf(a.field<View>("audioBox"), a.field("compassBox")), a.cards("bottomRow"))
        assertNull(a.field<View>("photosBox").parent)
        assertNull(a.field<View>("obdBox").parent)
    }

    @Test fun theObdCardHidesWithoutObdAndRotatesTheSimulatorsTiles() {
        service = Robolectric.buildService(CarLinkService::class.java, Intent()).create().startCommand(0, 1)
        val s = CarLinkService.session!!
        val a = open()
        val obd = a.field<View>("obdBox")
        // With no OBD data the OBD card is gone and the compass shows.
        assertEquals(View.GONE, obd.visibility)
        assertEquals(View.VISIBLE, a.field<View>("compassBox").visibility)

        ObdLink.setTarget(context, ObdLink.SIMULATOR, "Simulator")
        s.obd.start()
        until { ObdLink.json(context, s.obd).getBoolean("live") }
        idle(1000)
        assertEquals(View.VISIBLE, obd.visibility)
        // Once the simulator reports live data, the OBD card and the compass swap visibility.
        assertEquals(View.GONE, a.field<View>("compassBox").visibility)
        val tiles = s.obdJson().getJSONArray("tiles")
        val names = (0 until tiles.length()).map { tiles.getJSONObject(it).getString("name").uppercase() }.toSet()
        // Samples the card's name once per tile, four seconds apart. The upper-cased tile names
        // and the names seen must be the same set, so every tile appears within that time.
        val seen = (0 until tiles.length()).map { idle(4000); a.field<TextView>("obdName").text.toString() }.toSet()
        assertEquals(names, seen)
    }

    @Test fun thePhotosCardAdvancesThroughAFolderAndItsButtonPausesIt() {
        val png = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .let { b -> ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // "/pics/" lists one sub-folder, "trip/" lists two pictures, and any ".png" path returns
        // the same 40×30 red image. Other paths get a 404 with no body.
        server.createContext("/") { x ->
            val p = x.requestURI.path
            val body = when {
                p == "/pics/" -> "<a href=\"trip/\">trip/</a>".toByteArray()
                p == "/pics/trip/" -> "<a href=\"a.png\">a.png</a> <a href=\"b.png\">b.png</a>".toByteArray()
                p.endsWith(".png") -> png
                else -> null
            }
            x.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { x.responseBody.write(it) }
            x.close()
        }
        server.start()
        try {
            PhotoSource.save(context, "http://127.0.0.1:${server.address.port}/pics/", 2)
            val a = open()
            // Waits until the card has moved past its first picture.
            until { a.photoIndex >= 1 }
            val card = a.field<ViewGroup>("photosBox")
            val views = (0 until card.childCount).map { card.getChildAt(it) }
            // Some image view other than the button must hold a drawable.
            assertTrue(views.any { it is ImageView && it !is ImageButton && it.drawable != null })
            views.filterIsInstance<ImageButton>().single().performClick()
            assertTrue(a.photosPaused)
            // A load already under way may still finish after the pause. Once it has, the index
            // must stay the same through 20 × 500 ms of looper time.
            until { !a.photoLoading }
            val shown = a.photoIndex
            repeat(20) { Thread.sleep(20); idle(500) }
            assertEquals(shown, a.photoIndex)
            // A folder holding pictures and no sub-folders is a set of its own.
            PhotoSource.save(context, "http://127.0.0.1:${server.address.port}/pics/trip/", 2)
            // The "trip" folder's two pictures give a count of 2.
            assertEquals(2, PhotoSource.infoJson(context).getInt("count"))
        } finally {
            server.stop(0)
        }
    }
}
