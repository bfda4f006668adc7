/*
 * Drives the car app's screens through a TestCarContext and SessionController, with a running
 * CarLinkService supplying the navigation engine and the phone's location. A local server answers
 * the OSRM route path with an L-shaped route built from the request's two points, and records its
 * length in routeM so that expected summary texts can be computed. Before each test, the nav prefs
 * are seeded with one saved place and two recent ones. Tests go from the map list to a route
 * preview, start navigation, go back, and open the session before the link is up.
 */
package com.obtevan.myandroidauto.nav

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.car.app.AppManager
import androidx.car.app.OnDoneCallback
import androidx.car.app.ScreenManager
import androidx.car.app.model.Row
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.PlaceListNavigationTemplate
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AutoScreensTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val car = TestCarContext.createCarContext(context)
    private val screens get() = car.getCarService(ScreenManager::class.java)
    /**
     * Created with the test instance; started in setUp and stopped in tearDown.
     */
    private val osrm = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var link: ServiceController<CarLinkService>? = null
    /**
     * Written by the server's thread on each route request and read after the preview's route has
     * arrived.
     */
    private var routeM = 0.0
    private val here = LatLng(12.610, 77.420)
    /**
     * A callback using only its default methods, passed as the done callback of each click.
     */
    private val clicked = object : OnDoneCallback {}

    @Before fun setUp() {
        // OSRM from the request: along the start's street, then along the destination's.
        osrm.createContext("/") { ex ->
            val spec = ex.requestURI.path.substringAfter("/route/v1/driving/", "")
            // Any other path gets 404 with no body, because a length of -1 means no response body.
            if (spec.isEmpty()) return@createContext ex.sendResponseHeaders(404, -1).also { ex.close() }
            // Coordinates arrive as lon,lat pairs split by ';': for 77.42,12.61;77.431,12.615 the
            // start is (12.61, 77.42) and the destination is (12.615, 77.431).
            val (a, b) = spec.split(';').map { c -> c.split(',').let { LatLng(it[1].toDouble(), it[0].toDouble()) } }
            // The corner keeps the start's latitude and takes the destination's longitude, giving
            // two straight legs.
            val corner = LatLng(a.lat, b.lon)
            fun at(p: LatLng) = JSONArray().put(p.lon).put(p.lat)
            fun step(type: String, road: String, p: LatLng) =
                JSONObject().put("name", road).put("maneuver", JSONObject().put("type", type).put("location", at(p)))
            routeM = Geo.distanceM(a, corner) + Geo.distanceM(corner, b)
            // Duration is the distance over 12 m/s; the only named step is the turn at the corner,
            // Station Road, which the preview shows as its via text.
            val route = JSONObject().put("distance", routeM).put("duration", routeM / 12)
                .put("geometry", JSONObject().put("coordinates", JSONArray().put(at(a)).put(at(corner)).put(at(b))))
                .put("legs", JSONArray().put(JSONObject().put("steps", JSONArray()
                    .put(step("depart", "", a)).put(step("turn", "Station Road", corner)).put(step("arrive", "", b)))))
            val body = JSONObject().put("code", "Ok").put("routes", JSONArray().put(route)).toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        osrm.start()
        System.setProperty("stub.base", "http://127.0.0.1:${osrm.address.port}")
        val home = JSONObject().put("name", "Home").put("long", "4 Mill Lane\nRiverside").put("lat", 12.630).put("lon", 77.440)
        // The second recent copies Home's coordinates under another name; the map test expects it
        // to be left out of the list.
        context.getSharedPreferences("nav", Context.MODE_PRIVATE).edit()
            .putString("saved", JSONArray().put(home).toString())
            .putString("recent", JSONArray().put(JSONObject().put("name", "Station").put("lat", 12.615).put("lon", 77.431))
                .put(JSONObject(home.toString()).put("name", "Home again")).toString())
            .commit()
    }

    @After fun tearDown() {
        link?.destroy()
        System.clearProperty("stub.base")
        osrm.stop(0)
    }

    private fun startLink() {
        link = Robolectric.buildService(CarLinkService::class.java, Intent()).create().startCommand(0, 1)
        // Places the phone at here, which is the origin for routes and the centre the map returns
        // to.
        CarLinkService.session!!.nav.injectLocation(here.lat, here.lon, 0f, null)
    }

    /** The host's side: the car app runs, then the Session starts. */
    private fun openSession() {
        // The car side must be resumed before the session is moved to RESUMED.
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        SessionController(AutoService().onCreateSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
    }

    private fun rows(map: MapScreen) = (map.onGetTemplate() as PlaceListNavigationTemplate).itemList!!.items.map { it as Row }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds, and returns quietly on timeout,
     * leaving the failure to the assertions that follow.
     */
    private fun awaitMain(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** Chooses the map's row [i] and waits for the preview's route. */
    private fun preview(map: MapScreen, i: Int): RoutePreviewScreen {
        rows(map)[i].onClickDelegate!!.sendClick(clicked)
        val preview = screens.top as RoutePreviewScreen
        // The preview shows as loading until the route reply comes back from the server thread.
        assertTrue((preview.onGetTemplate() as RoutePreviewNavigationTemplate).isLoading)
        awaitMain { CarLinkService.session!!.nav.route != null }
        return preview
    }

    @Test fun theFirstScreenIsTheMapListingFavouritesThenRecents() {
        startLink()
        openSession()
        val map = screens.top as MapScreen
        // The map screen is also the surface callback that draws the map.
        assertSame(map, (car.getCarService(AppManager::class.java) as TestAppManager).surfaceCallback)
        assertEquals(listOf("Home", "Station"), rows(map).map { it.title.toString() })
        val lines = rows(map).map { it.texts[0].toString() }
        // Favourite rows end with the address, its line break turned into a space; recent rows end
        // with the recent_place text.
        assertTrue(lines[0].endsWith(" 4 Mill Lane Riverside") && lines[1].endsWith(" " + context.getString(R.string.recent_place)))
    }

    @Test fun choosingAPlaceShowsItsRouteAndStartNavigatesFromTheMap() {
        startLink()
        openSession()
        val map = screens.top as MapScreen
        val engine = CarLinkService.session!!.nav
        val preview = preview(map, 1)
        val t = preview.onGetTemplate() as RoutePreviewNavigationTemplate
        val summary = t.itemList!!.items[0] as Row
        // The title fills route_summary with the route's distance and its time at 12 m/s.
        assertEquals(context.getString(R.string.route_summary, Instructions.distanceText(routeM), Instructions.durationText(routeM / 12)),
            summary.title.toString())
        assertEquals("via Station Road", summary.texts[0].toString())
        assertEquals("Station", engine.destination!!.name)
        // During the preview, the map already draws the engine's route.
        assertEquals(engine.route!!.points, map.renderer.route)

        t.navigateAction!!.onClickDelegate!!.sendClick(clicked)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(engine.navigating)
        assertSame(map, screens.top)
        // Starting navigation recentres the map on the phone's location.
        assertEquals(here, map.renderer.center)
        assertEquals(engine.route!!.points, map.renderer.route)
        assertTrue(map.onGetTemplate() is NavigationTemplate)
    }

    @Test fun backFromThePreviewClearsItsRoute() {
        startLink()
        openSession()
        val map = screens.top as MapScreen
        preview(map, 0)
        screens.pop()
        assertSame(map, screens.top)
        // Popping the preview drops both the engine's route and the copy the map draws.
        assertNull(CarLinkService.session!!.nav.route)
        assertNull(map.renderer.route)
        assertEquals(here, map.renderer.center)
    }

    @Test fun withNoLinkRunningTheSessionStartsItAndThenShowsTheMap() {
        openSession()
        assertTrue((screens.top.onGetTemplate() as PlaceListNavigationTemplate).isLoading)
        // Opening the session with no link running asks for CarLinkService to be started.
        assertEquals(CarLinkService::class.java.name, shadowOf(context as android.app.Application).nextStartedService.component!!.className)
        startLink()
        // 300 ms lets the session see the new link and replace the loading list with the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(screens.top is MapScreen)
        assertEquals(2, rows(screens.top as MapScreen).size)
    }
}
