/*
 * Runs ObdActivity beside a started CarLinkService on Robolectric, with the OBD link aimed at the
 * built-in simulator unless a test picks another target. The tests read the tile grid straight
 * from the view tree: a dial, or a tile's name, value and unit texts. Waits advance the main
 * looper's fake clock while the simulator answers in real time. open() creates the service and the
 * activity, and stop() tears both down. Each test must therefore call open(), and set any saved
 * preferences before it.
 */
package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.AnalogDial
import com.obtevan.myandroidauto.MainActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.carlink.CarLinkService
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class ObdActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val service = Robolectric.buildService(CarLinkService::class.java)
    /**
     * Set by open(). stop() uses it, so every test must open the screen.
     */
    private lateinit var screen: ActivityController<ObdActivity>

    @Before fun linkOnTheSimulator() {
        // ServerSocket(0) yields a free port, which is released at once and handed over through
        // "carlink.port".
        System.setProperty("carlink.port", ServerSocket(0).use { it.localPort }.toString())
        ObdLink.setTarget(context, ObdLink.SIMULATOR, "Simulator")
    }

    @After fun stop() {
        screen.pause().stop().destroy()
        service.destroy()
        System.clearProperty("carlink.port")
    }

    private fun open() {
        service.create().startCommand(0, 1)
        screen = Robolectric.buildActivity(ObdActivity::class.java).setup()
    }

    private fun tapDescribed(a: Activity, description: Int) {
        val root = a.findViewById<ViewGroup>(android.R.id.content)
        // Tapping the root first unfolds the button bar. single() fails unless exactly one view
        // carries the description.
        root.getChildAt(0).performClick() // a tap brings back the folded buttons
        val found = ArrayList<View>()
        root.findViewsWithText(found, a.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
    }

    /** Lets the screen's one-second refresh run (fake time) while the simulator answers (real time). */
    private fun runUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!check()) {
            // The failure message shows the current tiles and the saved reading ids.
            assertTrue("timed out waiting for $what: ${tiles()} ${ObdLink.monitorIds(context)}", System.currentTimeMillis() < end)
            // 250 ms of fake time lets posted refreshes run. The real sleep gives the simulator's
            // thread time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(40)
        }
    }

    /** Each tile as shown: "dial" for a dial, else its texts (name, value, unit). */
    private fun tiles(): List<List<String>> {
        // Assumes the content's first child is a FrameLayout: its child 0 is the tile grid, and
        // its child 2 is the status chip (used further down).
        val root = screen.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout
        val grid = root.getChildAt(0) as ViewGroup
        // A hidden grid counts as no tiles, so live() stays false.
        if (grid.visibility != View.VISIBLE) return emptyList()
        // Each grid child is a row, and only the row children that are ViewGroups count as tiles.
        return (0 until grid.childCount).flatMap { r -> (grid.getChildAt(r) as ViewGroup).let { row ->
            (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<ViewGroup>() } }
            .map { tile -> if (tile.getChildAt(0) is AnalogDial) listOf("dial") else texts(tile) }
    }

    /**
     * Texts are collected depth-first in child order, which yields a tile's name, value and unit
     * in that order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Live means at least one tile, with every non-dial tile showing a value other than "--".
     */
    private fun live() = tiles().let { t -> t.isNotEmpty() && t.all { it == listOf("dial") || it[1] != "--" } }

    @Test fun tilesShowTheSimulatorsReadingsAndFollowTheChosenReadings() {
        open()
        runUntil("live tiles") { live() }
        val shown = tiles()
        // Tiles follow the saved ids in order: dial ids appear as "dial", the rest as their
        // parameter names in upper case.
        assertEquals(ObdLink.monitorIds(context).map { if (AnalogDial.isDial(it)) "dial" else ObdParams.byId(it)!!.name.uppercase() },
            shown.map { it[0] })
        val battery = shown.first { it[0] == "BATTERY" }
        assertTrue(battery.toString(), battery[1].toDouble() in 12.0..14.5 && battery[2] == "V")

        // Choose readings: only the plain speed.
        val a = screen.get()
        tapDescribed(a, R.string.obd_monitor_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = dialog.listView
        // Each click toggles a tick, so an item is clicked only where its tick differs from "speed
        // only".
        ObdParams.ALL.forEachIndexed { i, p ->
            val item = list.adapter.getView(i, null, list) // ticks the saved ones in the list
            if (list.isItemChecked(i) != (p === ObdParams.SPEED)) list.performItemClick(item, i, i.toLong())
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runUntil("one speed tile") { tiles().map { it[0] } == listOf("SPEED") && live() }
        assertEquals("km/h", tiles()[0][2])

        // A tap on the status chip disconnects: the readings stop and the chip says so.
        val chip = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2) as TextView
        chip.performClick()
        // After disconnecting, the tile keeps its name and unit, and its value goes back to "--".
        runUntil("readings to stop") { tiles() == listOf(listOf("SPEED", "--", "km/h")) }
        assertEquals(a.getString(R.string.obd_screen_chip_off), chip.text.toString())
    }

    @Test fun theSettingsButtonOpensMainAtTheObdSettings() {
        open()
        tapDescribed(screen.get(), R.string.obd_screen_settings)
        // The settings button must start MainActivity with the "obdSettings" extra set.
        val back = shadowOf(screen.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra("obdSettings", false))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so a value too wide for its line would wrap
    @Test fun theHeadUnitsReadingsShowAsLinkedWithTheValueWhole() {
        // An empty target, so readings come from the head unit's session instead of the simulator.
        ObdLink.setTarget(context, "", "")
        ObdLink.setMonitorIds(context, listOf(ObdParams.SPEED.id))
        open()
        // Pushes a speed of 120 as if sent by the head unit, leaving the other arguments empty.
        CarLinkService.session!!.obd.feed(mapOf(ObdParams.SPEED.id to 120.0), null, null, emptyMap())
        runUntil("the head unit's speed") { tiles() == listOf(listOf("SPEED", "120", "km/h")) }
        val value = ArrayList<View>().also { screen.get().window.decorView.findViewsWithText(it, "120", View.FIND_VIEWS_WITH_TEXT) }
        // One line means "120" was not wrapped at real text widths.
        assertEquals(1, (value.single() as TextView).layout.lineCount)
        val chip = (screen.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2) as TextView
        assertEquals("● Head unit", chip.text.toString())
    }

    @Test fun aBreachedSingleTileBeepsAtMostOnceInThreeSeconds() {
        ObdLink.setMonitorIds(context, listOf(ObdParams.SPEED.id))
        // A limit of 1 km/h, so any moving simulated speed breaches it.
        ObdLink.setMaxSpeed(context, 1)
        open()
        runUntil("a red speed tile") { live() && tiles()[0][1].toInt() > 1 }
        val value = ArrayList<View>().also { screen.get().window.decorView.findViewsWithText(it, tiles()[0][1], View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(ObdLink.speedBadColour(context), (value.single() as TextView).currentTextColor)
        // Cleared so only tones played after the tile turned red are counted.
        ShadowToneGenerator.reset()
        // Seven seconds of refreshes, one a second: beeps at 0, 3 and 6 s at the most.
        repeat(28) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(10) }
        val beeps = ShadowToneGenerator.getPlayedTones()
        // Two or three beeps, allowing for where the first beep falls after the reset.
        assertTrue(beeps.toString(), beeps.size in 2..3)
    }
}
