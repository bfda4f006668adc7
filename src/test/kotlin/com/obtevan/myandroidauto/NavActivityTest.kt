/*
 * Drives `NavActivity` against a local HTTP server that plays the place search, the routing
 * service and a short-link redirect. It covers search results, shared and pasted links,
 * favourites, route choices with start, and the missing-location status. Each test instance starts
 * its own `CarLinkService` in a field initializer and reads its session. `up` then starts the
 * server and sets "stub.base" to its address. `answer` sees each request with the real service's
 * host as the first path segment. Asynchronous lookups are awaited by `waitUntil`, which sleeps
 * and idles the main looper in turns.
 */
package com.obtevan.myandroidauto

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.CarSession
import com.obtevan.myandroidauto.nav.LatLng
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class NavActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is built while the test object is constructed, before `session` on the next line reads
     * `CarLinkService.session`.
     */
    private val service = Robolectric.buildService(CarLinkService::class.java, Intent()).create().startCommand(0, 1)
    private val session: CarSession = CarLinkService.session!!
    private val town = listOf("Old Mill" to LatLng(51.501, -0.102), "Mill Lane" to LatLng(51.495, -0.11),
        "Bridge Inn" to LatLng(51.503, -0.095))
    /**
     * Port 0 lets the system choose a free port, which `up` then reads from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before fun up() {
        server.createContext("/") { answer(it) }
        server.start()
        System.setProperty("stub.base", "http://127.0.0.1:${server.address.port}")
    }

    @After fun down() {
        service.destroy()
        server.stop(0)
        System.clearProperty("stub.base")
    }

    /** Photon finds the town's places by name; OSRM goes straight or round a corner; a short link redirects. */
    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to
            URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        if (path.startsWith("/maps.app.goo.gl/")) {
            ex.responseHeaders.add("Location", "https://www.google.com/maps/place/Bridge+Inn/@51.5,-0.1,15z/data=!3m1!4b1!4m2!3d51.503!4d-0.095")
            // Length -1 sends the 302 with no body.
            ex.sendResponseHeaders(302, -1); ex.close(); return
        }
        val body = when {
            // Returns each town place whose name contains the "q" value, ignoring case, in list
            // order. Coordinates are written longitude first.
            path == "/photon.komoot.io/api/" -> JSONObject().put("features", JSONArray(town
                .filter { it.first.contains(q["q"].orEmpty(), ignoreCase = true) }.map { (name, at) ->
                    JSONObject().put("properties", JSONObject().put("name", name).put("city", "Townsend"))
                        .put("geometry", JSONObject().put("coordinates", JSONArray(listOf(at.lon, at.lat))))
                }))
            path.startsWith("/router.project-osrm.org/route/v1/driving/") -> {
                // The last path segment holds "lon,lat;lon,lat". `a` and `b` become number pairs
                // for the start and the end.
                val (a, b) = path.substringAfterLast('/').split(';').map { it.split(',').map(String::toDouble) }
                // Two routes: the direct line a→b, and a longer one through the corner at b's
                // longitude and a's latitude.
                val corners = listOf(listOf(a, b), listOf(a, listOf(b[0], a[1]), b))
                JSONObject().put("code", "Ok").put("routes", JSONArray(corners.map { pts ->
                    val m = pts.zipWithNext { p, r -> com.obtevan.myandroidauto.nav.Geo.distanceM(LatLng(p[1], p[0]), LatLng(r[1], r[0])) }.sum()
                    JSONObject().put("distance", m).put("duration", m / 10).put("geometry", JSONObject().put("coordinates", JSONArray(pts)))
                        .put("legs", JSONArray().put(JSONObject().put("steps", JSONArray(listOf("depart" to a, "arrive" to b).map { (t, p) ->
                            JSONObject().put("name", "").put("maneuver", JSONObject().put("type", t).put("location", JSONArray(p)))
                        }))))
                }))
            }
            else -> null
        }
        // Unknown paths get a 404 whose body is the text "nothing here".
        val bytes = (body ?: "nothing here").toString().toByteArray()
        ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A car linked at the south-west of the town, then the screen opened with [intent]. */
    private fun open(intent: Intent = Intent()): NavActivity {
        // Reports a linked car at 51.49, -0.12, south-west of every town place, before the screen
        // opens.
        session.car(JSONObject().put("gps", JSONObject().put("lat", 51.49).put("lon", -0.12)), "car")
        return Robolectric.buildActivity(NavActivity::class.java, intent.setClass(context, NavActivity::class.java)).setup().get()
    }

    /**
     * Fails after ten seconds. Each pass sleeps so background lookups progress, then runs what
     * they posted to the main thread.
     */
    private fun waitUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun titles(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Row).title }

    @Test fun aSearchListsTheMatchingPlacesThenGoogleMaps() {
        val a = open()
        a.findViewById<EditText>(R.id.query).setText("mill")
        a.findViewById<View>(R.id.go).performClick()
        val list = a.findViewById<ListView>(R.id.results)
        waitUntil { (list.adapter?.count ?: 0) > 0 }
        // "mill" matches two names in town order, "Bridge Inn" does not match, and a web-maps
        // search row comes last.
        assertEquals(listOf("Old Mill", "Mill Lane", "Search \"mill\" in Google Maps"), titles(list))
    }

    @Test fun aSharedGeoLinkAndAPastedMapsLinkOpenTheirPlaces() {
        // The shared text is a geo URI whose query carries the place's coordinates and its name in
        // brackets.
        val a = open(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "geo:0,0?q=51.501,-0.102(Old Mill)"))
        val e = session.nav
        waitUntil { e.route != null }
        assertEquals("Old Mill", e.destination?.name)
        // The clipboard holds the short link inside other words. Paste must pick out the link,
        // follow the stub's 302 and route to the place it leads to.
        context.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("", "Meet me here: https://maps.app.goo.gl/x7Yz"))
        a.findViewById<View>(R.id.paste).performClick()
        waitUntil { e.destination?.name == "Bridge Inn" && e.route != null }
        assertEquals(LatLng(51.503, -0.095), e.destination?.location)
    }

    @Test fun favouritesAreSavedMovedAndRemoved() {
        val a = open()
        val list = a.findViewById<ListView>(R.id.results)
        fun add(name: String, spot: String) {
            // The first child of the nearby row opens the dialog for adding a favourite.
            a.findViewById<LinearLayout>(R.id.nearbyRow).getChildAt(0).performClick()
            shadowOf(Looper.getMainLooper()).idle()   // the dialog wires Save once shown
            val d = ShadowAlertDialog.getLatestAlertDialog()
            // In the dialog's box, child 0 is the name field and child 2 is the place field.
            val box = (shadowOf(d).view as ScrollView).getChildAt(0) as LinearLayout
            (box.getChildAt(0) as EditText).setText(name)
            (box.getChildAt(2) as EditText).setText(spot)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        add("Home", "51.49, -0.12")
        add("Work", "51.52, -0.08")
        // The newer favourite is listed first.
        assertEquals(listOf("Work", "Home"), titles(list))
        val more = list.adapter.getView(1, null, list).findViewById<View>(R.id.rowMore)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        // "Move up" on the second row, Home, swaps the two.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)   // Move up
        assertEquals(listOf("Home", "Work"), titles(list))
        // A long press on row 1, now Work, opens a menu whose item 2 removes it.
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 1)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)   // Remove
        assertEquals(listOf("Home"), titles(list))
        // A freshly opened screen lists only Home, so the change outlived the first activity.
        assertEquals(listOf("Home"), titles(open().findViewById(R.id.results)))   // listed again on the next visit
    }

    @Test fun routeChoicesAreShownForAPlaceAndStartNavigates() {
        val a = open(Intent().putExtra(NavActivity.EXTRA_NAME, "Old Mill")
            .putExtra(NavActivity.EXTRA_LAT, 51.501).putExtra(NavActivity.EXTRA_LON, -0.102))
        val e = session.nav
        waitUntil { e.route != null }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.routeChoices).visibility)
        val chips = a.findViewById<LinearLayout>(R.id.routeChoiceRow)
        // Two chips, one for each route the stub returns.
        assertEquals(2, chips.childCount)
        chips.getChildAt(1).performClick()
        // Choosing the second chip makes that exact alternative the session's route.
        assertSame(e.alternatives[1], e.route)
        val start = a.findViewById<Button>(R.id.primary)
        assertEquals(a.getString(R.string.start), start.text)
        start.performClick()
        assertTrue(e.navigating)
        assertTrue(a.isFinishing)
    }

    @Test fun theMissingLocationMessageShowsOnlyWhileNoCarIsLinked() {
        // Built without `open`, so no car has reported yet.
        val a = Robolectric.buildActivity(NavActivity::class.java).setup().get()
        val status = a.findViewById<TextView>(R.id.status)
        assertEquals(a.getString(R.string.location_needed), status.text)
        // Once any car is linked, even one with no GPS in its report, the message changes after
        // `refresh`.
        session.car(JSONObject(), "car")
        a.refresh()
        assertEquals(a.getString(R.string.waiting_for_gps), status.text)
    }
}
