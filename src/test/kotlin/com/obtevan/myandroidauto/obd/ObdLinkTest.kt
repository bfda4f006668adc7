/*
 * Runs a real ObdLink against the simulator target. A stub ObdExtras is installed so the link's
 * log lines can be collected. Tests poll ObdLink.json until every tile has a value, then check the
 * probed PIDs, units, ranges, speed breach colours and restart. Loop threads are found by the name
 * "obd", and @After waits until none is alive before clearing the global extras.
 */
package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObdLinkTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Log lines arrive from the link's own thread, so a concurrent list is used.
     */
    private val notes = CopyOnWriteArrayList<String>()
    private val link = ObdLink(context)

    @Before fun simulator() {
        // Only to hear the link's log; it opens nothing itself.
        ObdLink.extras = object : ObdExtras {
            override val on = false
            override fun open(context: Context, target: String, say: (String) -> Unit) = null
            override fun bluetooth(context: Context, device: BluetoothDevice, say: (String) -> Unit) = null
            override fun log(context: Context, text: String) { notes += text }
        }
        ObdLink.setTarget(context, ObdLink.SIMULATOR, "Simulator")
    }

    @After fun stop() {
        link.stop()
        // waitFor stops only on non-null, so takeIf turns "not yet empty" into null and keeps
        // polling.
        assertNotNull("the loop ends on stop", waitFor { loops().isEmpty().takeIf { it } })
        // Reset so later tests do not inherit the stub.
        ObdLink.extras = null
    }

    private fun loops() = Thread.getAllStackTraces().keys.filter { it.name == "obd" && it.isAlive }

    /**
     * Calls get every 20 ms until it returns non-null or ms run out, then returns that value or
     * null.
     */
    private fun <T : Any> waitFor(ms: Long = 5000, get: () -> T?): T? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            get()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** ObdLink.json once every tile has a value. */
    private fun live(): JSONObject? = waitFor {
        // Ready only once "live" is true and every tile carries a "value".
        ObdLink.json(context, link).takeIf { j -> j.getBoolean("live") && j.getJSONArray("tiles").all { it.has("value") } }
    }

    private fun JSONArray.all(check: (JSONObject) -> Boolean) = (0 until length()).all { check(getJSONObject(it)) }
    /**
     * associate keeps insertion order, so the keys follow the tiles as published and can be
     * compared with DEFAULT_MONITOR.
     */
    private fun JSONArray.byId() = (0 until length()).associate { getJSONObject(it).let { t -> t.getString("id") to t } }

    @Test fun theSimulatorConnectsProbesAndPublishesLiveTiles() {
        link.start()
        val tiles = live()!!.getJSONArray("tiles").byId()
        assertEquals(ObdParams.DEFAULT_MONITOR, tiles.keys.toList())
        // The simulator's set of supported PIDs, as logged after probing.
        assertTrue(notes.any { it.startsWith("car answers PIDs: 01 04 05 06 07 0B 0C 0D 0E 0F 11") })
        assertEquals("connected", link.status)
        val kmpl = tiles.getValue("KMPL")
        assertEquals("km/L", kmpl.getString("unit"))
        assertTrue(kmpl.getDouble("value") in 1.0..99.9)
        assertTrue(tiles.getValue("BATT").getDouble("value") in 12.0..14.5)
        assertTrue(tiles.getValue("RPMA").getDouble("value") >= 800)
    }

    @Test fun aSpeedOverTheLimitIsABreach() {
        // A limit of 1 km/h, so the simulated speed exceeds it.
        ObdLink.setMaxSpeed(context, 1)
        link.start()
        val json = live()!!
        val dial = json.getJSONArray("tiles").byId().getValue("SPDA")
        assertTrue(dial.getDouble("value") > 1)
        assertTrue(dial.getBoolean("breached"))
        // Both the dial's colour and the top-level speedColour must be the breach colour.
        assertEquals(ObdLink.speedBadColour(context), dial.getInt("colour"))
        assertEquals(ObdLink.speedBadColour(context), json.getInt("speedColour"))
    }

    @Test fun restartLeavesOneLoopReading() {
        link.start()
        assertNotNull(live())
        link.restart()
        // A fresh speed (0D) reading shows the restarted loop is reading again.
        assertNotNull(waitFor { link.readings.takeIf { it.containsKey("0D") } })
        // Within 3 s exactly one loop thread must remain.
        assertNotNull(waitFor(3000) { loops().takeIf { it.size == 1 } })
        // The failure message lists any "DROPPED" lines logged.
        assertFalse(notes.filter { it.startsWith("DROPPED") }.toString(), notes.any { it.startsWith("DROPPED") })
    }
}
