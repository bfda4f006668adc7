/*
 * Drives the trip detail screen under Robolectric with one stored three-point trip. One test edits
 * the note and tag and checks what the trip log saves. The other runs the replay on the main
 * looper's virtual clock, checks the marker, seek bar and time label, then pauses it. Each test
 * calls open() first, which writes the trip file and drops the cached list before the activity
 * reads it.
 */
package com.obtevan.myandroidauto.trips

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.nav.TileMapView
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

@RunWith(RobolectricTestRunner::class)
class TripDetailActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val t = trip(1_700_000_000_000, 1, "Bakery")  // 3 points, 600 s, the middle one at 300 s

    /**
     * Points stub.base at a local address for the test's length, so map and place lookups made by
     * the screen do not reach a real server.
     */
    @Before fun noNetwork() { System.setProperty("stub.base", "http://127.0.0.1:9") }
    @After fun done() { System.clearProperty("stub.base") }

    /**
     * The id extra picks the trip, and setup() runs the activity through to resumed.
     */
    private fun open(): TripDetailActivity {
        storeTrips(context, t)
        return Robolectric.buildActivity(TripDetailActivity::class.java,
            Intent(context, TripDetailActivity::class.java).putExtra("id", t.id)).setup().get()
    }

    @Test fun savesTheNoteAndTheTag() {
        val a = open()
        // The expected text names the destination Bakery rather than the end name To 1, and 1000 m
        // over 600 s reads as 1.0 km in 10 min.
        assertTrue(a.findViewById<TextView>(R.id.facts).text.startsWith("From 1 → Bakery\n1.0 km in 10 min"))
        a.findViewById<EditText>(R.id.note).setText(" fuel stop ")
        a.findViewById<EditText>(R.id.tag).setText(" #work ")
        a.findViewById<View>(R.id.save).performClick()
        val saved = TripLog(context).get(t.id)!!
        // Both fields come back trimmed, and the tag loses its leading #.
        assertEquals("fuel stop" to "work", saved.note to saved.tag)
        assertTrue(a.isFinishing)
    }

    @Test fun replayMovesTheMarkerAlongTheRouteUntilPaused() {
        val a = open()
        val map = a.findViewById<TileMapView>(R.id.map)
        a.findViewById<View>(R.id.replay).performClick()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(3))  // 100× real time: 300 s of the drive
        val mid = map.renderer.location!!
        assertEquals(t.points[1].lat, mid.lat, 1e-4)
        // At the middle point the seek bar sits near 50, and the label shows the elapsed 300 s as
        // 5 min.
        assertEquals(50.0, a.findViewById<SeekBar>(R.id.replaySeek).progress.toDouble(), 1.0)
        assertEquals("5 min", a.findViewById<TextView>(R.id.replayTime).text.toString())
        a.findViewById<View>(R.id.replayPlay).performClick()
        looper.idleFor(Duration.ofSeconds(2))
        // After the pause, two more seconds of idling must leave the marker at the same location.
        assertEquals(mid, map.renderer.location)
    }
}
