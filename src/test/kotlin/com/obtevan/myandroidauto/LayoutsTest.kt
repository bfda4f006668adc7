/*
 * Inflates the app's layouts outside their activities and checks two things. It checks the view
 * ids and classes that screen code casts to, and the parent links between some of those views. It
 * also checks that each numbered string resource formats with the arguments the callers pass.
 * Inflation goes through a cloned inflater whose factory swaps the map view class for a plain
 * `View`, so layouts that hold it still inflate.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    /**
     * A framework theme wraps the application context so themed widgets in the layouts can resolve
     * their attributes.
     */
    private val context: Context = android.view.ContextThemeWrapper(
        ApplicationProvider.getApplicationContext(), android.R.style.Theme_DeviceDefault_NoActionBar)

    // A plain View stands in for the map view (TileMapView) here.
    private fun inflate(layout: Int): View = LayoutInflater.from(context).cloneInContext(context).apply {
        // Returning null for every other tag lets the inflater build those views the usual way.
        factory2 = object : LayoutInflater.Factory2 {
            override fun onCreateView(parent: View?, name: String, c: Context, a: android.util.AttributeSet) =
                if (name.endsWith(".TileMapView")) View(c, a) else null
            // The three-argument form passes on to the four-argument one with no parent, so both
            // entry points swap the same tag.
            override fun onCreateView(name: String, c: Context, a: android.util.AttributeSet) = onCreateView(null, name, c, a)
        }
    }.inflate(layout, null)

    /**
     * For each id/class pair, this fails if the view is missing or of the wrong class. Both
     * messages carry the id's resource entry name.
     */
    private fun View.has(vararg ids: Pair<Int, Class<*>>) = ids.forEach { (id, type) ->
        val v = findViewById<View>(id)
        assertNotNull(resources.getResourceEntryName(id), v)
        assertTrue(resources.getResourceEntryName(id), type.isInstance(v))
    }

    /** The views the screens look up only in steps their tests don't take, of the class the code casts them to. */
    @Test fun layoutsHoldTheViewsTheScreenTestsDoNotReach() {
        val v = View::class.java
        inflate(R.layout.app_header).has(R.id.headerPin to TextView::class.java)
        inflate(R.layout.activity_carlog).apply {
            // `logText` must sit directly inside `logScroll`, not just somewhere below it.
            assertEquals(findViewById<View>(R.id.logScroll), findViewById<View>(R.id.logText).parent)
        }
        inflate(R.layout.activity_nav).has(R.id.pinMark to v, R.id.pinBar to v)
        inflate(R.layout.activity_trip_detail).apply {
            has(R.id.header to v, R.id.detailBody to ViewGroup::class.java,
                R.id.mapArea to FrameLayout::class.java, R.id.mapBox to v, R.id.mapFull to ImageButton::class.java,
                R.id.mapRotate to Button::class.java, R.id.fullControls to v, R.id.fullPlay to ImageButton::class.java,
                R.id.fullSeek to SeekBar::class.java, R.id.fullSpeed to TextView::class.java,
                R.id.fullTime to TextView::class.java, R.id.fullFaster to v, R.id.fullSlower to v)
            // Full-map mode hides detailBody's parent and turns mapBox inside mapArea (a FrameLayout).
            assertEquals(findViewById<View>(R.id.mapArea), findViewById<View>(R.id.mapBox).parent)
            // The container that holds `detailBody` must not also hold a view with id `map`.
            assertNull((findViewById<View>(R.id.detailBody).parent as View).findViewById<View>(R.id.map))
        }
    }

    /** The strings filled with numbers take them as the code passes them (a wrong one throws). */
    @Test fun numberedStringsFormatTheCallersArguments() {
        // These strings are compared in full, so both the wording and where each argument lands
        // are checked.
        assertEquals("3 chosen", context.getString(R.string.trips_chosen, 3))
        assertEquals("Mileage size: 30%", context.getString(R.string.mileage_size, 30))
        assertEquals("Mileage visibility: 10%", context.getString(R.string.mileage_visibility, 10))
        assertEquals("Route 2: 5 min, 3 km", context.getString(R.string.route_choice, 2, "5 min", "3 km"))
        // These strings are only checked for a leftover '%'. A placeholder that was never filled,
        // or an escaped percent left as text, fails with the string as the message.
        listOf(context.getString(R.string.trips_combine_confirm, 2), context.getString(R.string.route_slower, 4),
            context.getString(R.string.trips_delete_chosen_confirm, 2), context.getString(R.string.trips_imported, 4, 1),
            context.getString(R.string.trips_totals, 2, "3 km", "1 h", "3 km", "9 km"))
            .forEach { assertFalse(it, it.contains("%")) }
    }
}
