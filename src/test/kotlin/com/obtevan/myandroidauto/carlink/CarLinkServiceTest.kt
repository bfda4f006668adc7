/*
 * Runs CarLinkService in Robolectric on a free port with the pin 1234 stored, and talks to it over
 * real HTTP as a car would. Posts to /car carry the pin plus optional gps, obd or report parts,
 * and the reply carries music, nav, obd and photos state. The shared CarSession is read straight
 * from CarLinkService.session. Main-looper time is advanced by hand wherever the service posts
 * work, such as log lines and screen refreshes.
 */
package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.LinkedActivity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CarLinkServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<CarLinkService>
    /**
     * Throws if no link is running, as is the case after ACTION_STOP.
     */
    private val session get() = CarLinkService.session!!

    @Before fun start() {
        // Lookups the trip log makes (place names, sync) fail fast here instead of going out.
        System.setProperty("stub.base", "http://127.0.0.1:9")
        // Binding port 0 and closing the socket picks a free port, which is handed to the service
        // through carlink.port.
        System.setProperty("carlink.port", ServerSocket(0).use { it.localPort }.toString())
        // The pin must be stored before the service is created.
        context.getSharedPreferences("carsession", Context.MODE_PRIVATE).edit().putString("pin", "1234").commit()
        service = Robolectric.buildService(CarLinkService::class.java, Intent()).create().startCommand(0, 1)
    }

    @After fun stop() {
        service.destroy()
        System.clearProperty("stub.base")
        System.clearProperty("carlink.port")
    }

    private fun http(path: String, body: JSONObject? = null): Pair<Int, ByteArray> {
        val c = URL("http://127.0.0.1:${CarLinkService.PORT}$path").openConnection() as HttpURLConnection
        if (body != null) {
            // Writing a body makes HttpURLConnection send a POST; without a body it sends a GET.
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        // For error statuses the body comes from errorStream, because inputStream throws for them.
        return code to ((if (code < 400) c.inputStream else c.errorStream).use { it.readBytes() })
    }

    private fun car(body: JSONObject) = http("/car", body).let { it.first to JSONObject(String(it.second)) }

    /**
     * 100 ms of main-looper time lets posted work, such as log writes, run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test fun theRightPinLinksAndAWrongPinOrRefusingCarsGet403() {
        val (refused, why) = car(JSONObject().put("pin", "9999"))
        assertEquals(403, refused)
        assertTrue(why.has("error"))
        assertEquals(false, session.isCarConnected())

        val (code, reply) = car(JSONObject().put("pin", "1234"))
        assertEquals(200, code)
        assertTrue(reply.has("music") && reply.has("nav") && reply.has("obd") && reply.has("photos"))
        assertTrue(session.isCarConnected())
        idle()
        // The connect line is in the log only after the main looper has run.
        assertTrue(CarLog.read(context).contains("car connected"))

        session.acceptingCars = false
        // With acceptingCars off, even the right pin is refused.
        assertEquals(403, car(JSONObject().put("pin", "1234")).first)
    }

    @Test fun theCarsFixesMoveNavAndRecordATripAndItsObdValuesShow() {
        for (i in 0..4) {
            // Five fixes 0.001 degrees of longitude apart, heading east at 50 km/h; the last one
            // is at 77.42 + 4 × 0.001 = 77.424.
            val gps = JSONObject().put("lat", 12.62).put("lon", 77.42 + i * 0.001).put("speedKmh", 50).put("bearing", 90)
            val obd = JSONObject().put("readings", JSONObject().put("0D", 50.0))
            assertEquals(200, car(JSONObject().put("pin", "1234").put("gps", gps).put("obd", obd)).first)
            idle()
        }
        assertEquals(77.424, session.nav.location!!.lon, 1e-9)
        assertEquals(5, session.trips.currentTrip()!!.points.size)
        // The OBD reading 0D of 50 shows up as the speed.
        assertEquals(50, session.obdJson().optInt("speed"))
    }

    @Test fun aQueuedTracksBytesComeFromItsStream() {
        val file = File(context.cacheDir, "song.mp3").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        session.play(listOf(CarSession.Track("Song", "Band", "Album", Uri.fromFile(file))), 0)
        val item = car(JSONObject().put("pin", "1234")).second.getJSONObject("music").getJSONObject("item")
        // The stream path comes from the link's own reply for the queued item.
        val (code, bytes) = http(item.getString("stream"))
        assertEquals(200, code)
        assertArrayEquals(file.readBytes(), bytes)
        // Only index 0 is queued, so /stream/1 returns 404.
        assertEquals(404, http("/stream/1").first)
    }

    @Test fun stopEndsTheLinkAndItsServer() {
        // A second start command with ACTION_STOP and start id 2 ends the running link.
        service.withIntent(Intent().setAction(CarLinkService.ACTION_STOP)).startCommand(0, 2)
        assertNull(CarLinkService.session)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The link's HTTP server must be closed, so connecting to it fails.
        try { http("/car", JSONObject()); fail("still serving") } catch (_: IOException) {}
        val log = CarLog.read(context)
        assertTrue(log.contains("link started") && log.contains("link stopped"))
    }

    class Probe : LinkedActivity() {
        /**
         * The probe attaches to the already running link instead of starting one, and counts its
         * callbacks.
         */
        override val startsLink = false
        var linked = 0
        var refreshed = 0
        override fun onLinked() { linked++ }
        override fun refresh() { refreshed++ }
    }

    @Test fun aLinkedScreenGetsTheSessionAndRefreshesEverySecond() {
        val screen = Robolectric.buildActivity(Probe::class.java).setup()
        val probe = screen.get()
        assertNotNull(probe.session)
        assertEquals(1, probe.linked)
        val before = probe.refreshed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of main-looper time give exactly three refreshes, one per second.
        assertEquals(before + 3, probe.refreshed)
        screen.stop()
        // Stopping the screen lets go of the session.
        assertNull(probe.session)
    }
}
