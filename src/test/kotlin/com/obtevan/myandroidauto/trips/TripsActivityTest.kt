/*
 * Tests the trip list screen against three stored trips: one from a minute ago, one before this
 * week and one before this month. The tests cover period filters and totals, search, choosing two
 * rows to combine, CSV export and re-import, and the settings dialog's permission steps. Helpers
 * click, then idle the main looper so posted work runs, and read back the adapter's row ids.
 * storeTrips and trip are shared with the detail screen's test.
 */
package com.obtevan.myandroidauto.trips

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.nav.LatLng
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Writes trips.json as another run left it and drops the process-wide cache. */
internal fun storeTrips(context: Context, vararg trips: Trip) {
    File(context.filesDir, "trips.json").writeText(JSONArray(trips.map { it.toJson() }).toString())
    TripLog::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
}

/**
 * Builds a trip scaled by km: 10 min and 1000 m per km, three points 0.003°·km of latitude apart,
 * and times at 0, half way and the end. For example, km 2 gives 20 min and 2000 m.
 */
internal fun trip(startAt: Long, km: Int, destination: String = "") =
    Trip(startAt, startAt, startAt + km * 600_000L, km * 1000.0, "From $km", "To $km", destination, "", "",
        MutableList(3) { LatLng(52.0 + it * km * 0.003, 13.0) }, times = mutableListOf(0L, km * 300_000L, km * 600_000L))

@RunWith(RobolectricTestRunner::class)
class TripsActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val day = 86_400_000L
    // The trips start one minute ago, one day and one hour before the start of this week, and
    // three days and two hours before the start of this month.
    private val trips = listOf(trip(System.currentTimeMillis() - 60_000, 1, "Bakery"),
        trip(TripLog.startOfWeek() - day - 3_600_000, 2), trip(TripLog.startOfMonth() - 3 * day - 7_200_000, 4))

    // Map tiles and place names fail fast here instead of going out.
    @Before fun noNetwork() { System.setProperty("stub.base", "http://127.0.0.1:9") }
    @After fun done() { System.clearProperty("stub.base") }

    private fun open(): Activity {
        storeTrips(context, *trips.toTypedArray())
        return Robolectric.buildActivity(TripsActivity::class.java).setup().get()
    }

    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    // Returns the ids of the rows the list adapter shows, in order.
    private fun Activity.shownIds() = findViewById<ListView>(R.id.list).adapter.let { a -> List(a.count) { a.getItemId(it) } }
    private fun confirm() {
        // Presses the positive button of the newest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun listAndTotalsFollowThePeriodAndTheSearch() {
        val a = open()
        fun km(list: List<Trip>) = Instructions.distanceText(list.sumOf { it.distanceM })
        val week = trips.filter { it.startAt >= TripLog.startOfWeek() }
        val month = trips.filter { it.startAt >= TripLog.startOfMonth() }
        for ((pill, shown) in listOf(R.id.periodWeek to week, R.id.periodMonth to month, R.id.periodAll to trips)) {
            a.click(pill)
            assertEquals(shown.map { it.id }, a.shownIds())
            // The totals line gives the count, distance and time of the shown trips, then the week
            // and month distances, which stay the same whichever pill is chosen.
            assertEquals("${shown.size} trips · ${km(shown)} · ${Instructions.durationText(shown.sumOf { it.durationS })}\n" +
                "This week ${km(week)} · this month ${km(month)}", a.findViewById<TextView>(R.id.totals).text.toString())
        }
        a.findViewById<EditText>(R.id.search).setText("bAKERY")
        // Search matches the destination regardless of case.
        assertEquals(listOf(trips[0].id), a.shownIds())
    }

    @Test fun choosingTwoTripsCombinesThem() {
        val a = open()
        val list = a.findViewById<ListView>(R.id.list)
        // A long click on row 1 starts choosing with that row, and a plain click on row 2 adds it.
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 0)
        list.performItemClick(null, 2, 0)
        assertEquals("2 chosen", a.findViewById<TextView>(R.id.chosenCount).text.toString())
        a.click(R.id.chooseCombine)
        confirm()
        assertEquals("Trips combined", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.chooseBar).visibility)
        val merged = TripLog(context).all()[1]
        assertEquals(listOf(trips[0].id, merged.id), a.shownIds())
        assertEquals(trips[2].startAt, merged.startAt)
        // The merged trip starts at trips[2]'s start and sums 2000 m and 4000 m. parts [3] is
        // where the second trip's points begin.
        assertEquals(6000.0, merged.distanceM, 0.0)
        assertEquals(listOf(3), merged.parts)
    }

    @Test fun exportGoesToTheShareSheetAndImportReadsItBack() {
        val a = open()
        a.click(R.id.export)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The same stream uri is fed back to the import below.
        assertEquals("com.obtevan.myandroidauto.files", uri.authority)
        a.click(R.id.clearAll)
        confirm()
        assertEquals(emptyList<Long>(), a.shownIds())
        a.click(R.id.importTrips)
        // Answers the picker that the import started with the exported uri.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("Imported 3 trips, skipped 0", ShadowToast.getTextOfLatestToast())
        // The imported trips get new ids, which match the original start times to the minute.
        assertEquals(trips.map { it.startAt / 60_000 }, a.shownIds().map { it / 60_000 })
    }

    @Test fun settingsSaveTheModesThenAskForLocationStepByStep() {
        val a = open()
        a.click(R.id.tripSettings)
        val modes = ShadowAlertDialog.getLatestAlertDialog()
        modes.listView.performItemClick(null, 1, 1)  // any drive, off by default
        confirm()
        // Saving turns on all four recording modes.
        assertTrue(listOf(TripLog.REC_CAR, TripLog.REC_NO_CAR, TripLog.REC_NAVIGATING, TripLog.REC_UNIT)
            .all { TripLog.records(context, it) })
        confirm()  // the disclosure's Continue
        // After the disclosure, fine location is requested with code 42.
        assertEquals(42, shadowOf(a).lastRequestedPermission.requestCode)
        a.onRequestPermissionsResult(42, emptyArray(), IntArray(0))
        // A result without the permission shows this dialog instead of going on.
        assertEquals("Location is off for this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once the permission is granted, the same result leads to a further dialog, whose confirm
        // requests background location under code 43.
        a.onRequestPermissionsResult(42, emptyArray(), IntArray(0))
        confirm()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(43, asked.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), asked.requestedPermissions.toList())
    }
}
