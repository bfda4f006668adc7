/*
 * Runs `MainActivity` against a live `CarLinkService` and checks that its controls change the
 * shared `CarSession`. It checks the link card, playback, volume, output and mute, the OBD
 * sliders, the screen-opening buttons, the OBD settings scroll and the first-launch splash. Before
 * each test, setup marks the splash as shown and points outside lookups at a local address. It
 * also picks a free port for the link, starts the service and then launches the activity. The
 * service therefore exists before the activity looks for the session, and `s` reads that session
 * each time it is used.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.CarSession
import com.obtevan.myandroidauto.obd.ObdActivity
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.trips.TripsActivity
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/** MainActivity launched with the car link running: its controls act on the session. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var service: ServiceController<CarLinkService>
    private lateinit var a: MainActivity
    /**
     * Reads whatever session the service currently holds. The `!!` throws when no service has set
     * one.
     */
    private val s: CarSession get() = CarLinkService.session!!

    @Before fun start() {
        // Marks the splash as already shown; the splash test sets the opposite.
        SplashView.shown = true
        // Lookups the link makes (place names, sync) fail fast here instead of going out.
        System.setProperty("stub.base", "http://127.0.0.1:9")
        // Opening a socket on port 0 gets a free port from the system. The socket closes at once,
        // and the port number goes to the link as "carlink.port".
        System.setProperty("carlink.port", ServerSocket(0).use { it.localPort }.toString())
        service = Robolectric.buildService(CarLinkService::class.java, Intent()).create().startCommand(0, 1)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs work posted to the main thread during create and start, so views hold their first
        // values.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After fun stop() {
        service.destroy()
        System.clearProperty("stub.base")
        System.clearProperty("carlink.port")
    }

    private fun tap(id: Int) = a.findViewById<View>(id).performClick()
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Moves a slider as a finger would. */
    private fun slide(id: Int, to: Int) {
        val bar = a.findViewById<SeekBar>(id)
        // Setting the progress alone reports `fromUser` as false. Calling the listener again with
        // true makes the screen treat it as the driver's move.
        bar.progress = to
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, to, true)
    }

    @Test fun theLinkCardFollowsTheCarAndStopsTheLink() {
        assertEquals(a.getString(R.string.carlink_state_waiting), text(R.id.carLinkState))
        // An empty car report is enough to count as a connected car. The screen only shows this
        // after `refresh`.
        s.car(JSONObject(), "test")
        a.refresh()
        assertEquals(a.getString(R.string.carlink_state_connected), text(R.id.carLinkState))
        tap(R.id.carLink)
        // `nextStartedService` removes and returns one queued intent at a time, ending with null.
        // The sequence drains the queue, and `last` is the most recent start.
        val sent = generateSequence { shadowOf(a).nextStartedService }.last()
        assertEquals(CarLinkService.ACTION_STOP, sent.action)
    }

    @Test fun playPauseVolumeAndOutputActOnTheSession() {
        s.play(listOf(CarSession.Track("Song", "Band", "Album", Uri.parse("file:///song.mp3"))), 0)
        s.car(JSONObject(), "test")
        // The car plays it, so play/pause pauses and resumes.
        tap(R.id.playPause)
        assertFalse(s.isPlaying())
        assertEquals(a.getString(R.string.play), text(R.id.playCaption))
        tap(R.id.playPause)
        assertTrue(s.isPlaying())
        assertEquals(a.getString(R.string.pause), text(R.id.playCaption))
        assertEquals("Song", text(R.id.nowTitle))

        // On the phone's output nothing sounds yet: playing but unheard, so the button starts the phone.
        tap(R.id.outputSwitch)
        assertEquals("phone", s.output)
        tap(R.id.playPause)
        assertTrue(s.isPlaying())

        // Volume starts at 100 here and moves in steps of 10. One down gives 90, and two ups give
        // 100 then stay at 100, so the top is capped.
        tap(R.id.volumeDown)
        assertEquals(90, s.volume)
        tap(R.id.volumeUp); tap(R.id.volumeUp)
        assertEquals(100, s.volume)
        slide(R.id.volumeBar, 35)
        assertEquals(35, s.volume)
        tap(R.id.mute)
        assertTrue(s.muted)
    }

    @Test fun theObdSlidersStoreWhatTheDriverSets() {
        val obd = a.getSharedPreferences("obd", Context.MODE_PRIVATE)
        // Filling the sliders at launch saves nothing.
        assertFalse(obd.contains("maxSpeed") || obd.contains("size") || obd.contains("visibility"))
        slide(R.id.maxSpeed, 120)
        slide(R.id.minMileage, 12)
        slide(R.id.mileageSize, 30)
        slide(R.id.mileageVisibility, 40)
        assertEquals(120, ObdLink.maxSpeed(a))
        assertEquals(12, ObdLink.minMileage(a))
        // The mileage size slider set to 30 reads back as 50, and the label shows 50 too. The
        // slider position is not the stored value.
        assertEquals(50, ObdLink.mileageSize(a))
        assertEquals(40, ObdLink.mileageVisibility(a))
        assertEquals(a.getString(R.string.mileage_size, 50), text(R.id.mileageSizeLabel))
        // The car hears the mileage readout's settings beside the readings.
        val answer = s.car(JSONObject(), "test").second
        assertEquals(50 to 40, answer.getInt("mileageSize") to answer.getInt("mileageVisibility"))
        tap(R.id.obdBeep)
        assertFalse(ObdLink.beep(a))
    }

    @Test fun theScreenButtonsOpenTheirScreens() {
        for ((id, screen) in listOf(R.id.carLog to CarLogActivity::class.java, R.id.fabNav to NavActivity::class.java,
                R.id.fabMusic to MusicActivity::class.java, R.id.phoneDash to PhoneDashActivity::class.java,
                R.id.openTrips to TripsActivity::class.java, R.id.fabObd to ObdActivity::class.java)) {
            tap(id)
            // Each tap queues one started activity, and `nextStartedActivity` removes it. Each
            // loop pass therefore checks only the screen its own button opened.
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component?.className)
        }
    }

    @Test fun theObdScreensSettingsButtonBringsTheObdCardIntoView() {
        // A second activity is opened with the "obdSettings" extra. It should scroll its page so
        // the OBD card is no longer at the top.
        val b = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("obdSettings", true)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val status = b.findViewById<View>(R.id.obdLinkStatus)
        // Walks up from the status view through its parents to the nearest enclosing `ScrollView`.
        val scroll = generateSequence(status.parent) { it.parent }.filterIsInstance<ScrollView>().first()
        assertTrue(scroll.scrollY > 0)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theFirstLaunchSplashFillsItsProgressBarInFullColour() {
        SplashView.shown = false
        // `NATIVE` graphics mode makes the draw calls below paint real pixels into the bitmap.
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = b.findViewById<ViewGroup>(android.R.id.content)
        val splash = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<SplashView>().single()
        val bmp = Bitmap.createBitmap(splash.width, splash.height, Bitmap.Config.ARGB_8888)
        // The first draw is at time zero. The looper is then moved on 1300 ms and the splash drawn
        // again over the same bitmap.
        splash.draw(Canvas(bmp))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        splash.draw(Canvas(bmp))
        // Half way, the fill covers the bar's left 7/8; a quarter in (portrait: the bar is 60% of
        // the width, 3 dp tall at 86% of the height) it is the fill's green.
        val y = splash.height * .86f + 1.5f * b.resources.displayMetrics.density
        // 35% of the width is a quarter along a bar 60% wide and centred: 20% + 0.25 × 60%. The
        // green channel must be above 150 there.
        assertTrue(Color.green(bmp.getPixel((splash.width * .35f).toInt(), y.toInt())) > 150)
    }
}
