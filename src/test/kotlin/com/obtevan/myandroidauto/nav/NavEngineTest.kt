/*
 * Runs NavEngine on Robolectric against a local HTTP server that plays OSRM. The server answers
 * each route request with a two-street route built from the requested endpoints. The "stub.base"
 * system property sends the engine's requests to that server. Tests advance the main looper's fake
 * clock and inject fixes, then read the engine's progress fields. `asked` records every request,
 * which shows how many routes were fetched and from where.
 */
package com.obtevan.myandroidauto.nav

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 lets the system choose a free port, which serve() reads back to build the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val asked = mutableListOf<String>()
    private val start = LatLng(12.610, 77.420)
    private val depot = Place("Depot", "", LatLng(12.622, 77.428))

    /** OSRM's answer from the request: north along one street, then east along another. */
    private fun osrm(spec: String): String {
        // OSRM lists coordinates as "lon,lat;lon,lat", so each pair is swapped into a LatLng.
        val (a, b) = spec.split(";").map { c -> c.split(",").let { LatLng(it[1].toDouble(), it[0].toDouble()) } }
        // The corner keeps the start's longitude and the end's latitude, so the first leg runs
        // along a meridian and the second along a parallel.
        val corner = LatLng(b.lat, a.lon)
        // Each leg is cut into 21 evenly spaced points, ends included. Dropping the second leg's
        // first point avoids repeating the corner, so the route has 41 points with the turn at
        // vertex 20.
        fun cut(p: LatLng, q: LatLng) = (0..20).map { k -> LatLng(p.lat + (q.lat - p.lat) * k / 20, p.lon + (q.lon - p.lon) * k / 20) }
        val pts = cut(a, corner) + cut(corner, b).drop(1)
        fun at(p: LatLng) = "[${p.lon},${p.lat}]"
        fun step(type: String, p: LatLng, road: String) = """{"name":"$road","maneuver":{"type":"$type","location":${at(p)}}}"""
        // Duration is distance / 10, a constant 10 m/s.
        val d = Geo.distanceM(a, corner) + Geo.distanceM(corner, b)
        return """{"code":"Ok","routes":[{"distance":$d,"duration":${d / 10},
            "geometry":{"coordinates":[${pts.joinToString(",") { at(it) }}]},
            "legs":[{"steps":[${step("depart", a, "North St")},${step("turn", corner, "East St")},${step("arrive", b, "East St")}]}]}]}"""
    }

    @Before fun serve() {
        server.createContext("/") { ex ->
            asked += ex.requestURI.toString()
            // The path carries the real OSRM host as its first segment, followed by the
            // coordinates. The query string is not part of the path, so only the coordinates reach
            // osrm().
            val body = osrm(ex.requestURI.path.substringAfter("/router.project-osrm.org/route/v1/driving/")).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // Set after start() so the port is known. Every request the engine makes is expected under
        // this base.
        System.setProperty("stub.base", "http://127.0.0.1:${server.address.port}")
    }

    @After fun stop() {
        // Cleared so a later test does not send requests to a stopped server.
        System.clearProperty("stub.base")
        server.stop(0)
    }

    private fun awaitMain(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        // Each pass idles the main looper so callbacks posted there run. The check after the loop
        // fails the test if 10 s pass first.
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(done())
    }

    /** One car fix a second later than the last. */
    private fun NavEngine.fix(p: LatLng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        injectLocation(p.lat, p.lon, 40f, null)
    }

    private fun previewed(engine: NavEngine): Route {
        // The engine needs a fix before previewing: the request must start from `start`.
        engine.fix(start)
        var got: Route? = null
        engine.previewRoute(depot) { r, _ -> got = r }
        awaitMain { got != null }
        return got!!
    }

    @Test fun previewsStartsAndFollowsFixesToArrival() {
        val engine = NavEngine(context)
        val route = previewed(engine)
        // Coordinates go out lon-first with trailing zeros dropped, and exactly one request is
        // made.
        assertTrue(asked.single().startsWith("/router.project-osrm.org/route/v1/driving/77.42,12.61;77.428,12.622?"))
        assertTrue(asked.single().contains("alternatives=3"))
        assertSame(route, engine.route)
        assertEquals(listOf(start, depot.location), listOf(route.points.first(), route.points.last()))
        assertFalse(engine.navigating)

        engine.startNavigation()
        assertEquals("turn", engine.nextStep?.type)
        // The next step is the turn at the corner, vertex 20, so the distance to it equals the
        // cumulative length up to that vertex.
        assertEquals(route.cumulativeM[20], engine.distanceToStepM, 1.0)
        assertEquals(route.cumulativeM.last(), engine.remainingDistanceM, 1.0)
        // Every vertex after the first is fed in order. Arrival must come only at the last one,
        // with no re-route along the way, as the single request at the end shows.
        for (p in route.points.drop(1)) {
            engine.fix(p)
            if (p != depot.location) assertFalse(engine.arrived)
        }
        assertTrue(engine.arrived)
        assertEquals(0.0, engine.remainingDistanceM, 1.0)
        assertNull(engine.nextStep)
        assertEquals(1, asked.size)
    }

    @Test fun reroutesFromAFixFarOffTheRoute() {
        val engine = NavEngine(context)
        val route = previewed(engine)
        engine.startNavigation()
        // Along the first street for longer than the re-route grace after the car's first fix.
        for (p in route.points.take(17)) engine.fix(p)
        assertEquals(1, asked.size)
        val off = LatLng(route.points[16].lat, 77.425)  // about 540 m east of the street
        // The same off-route spot is fed three times, then the test waits on the main looper for
        // the re-route answer.
        repeat(3) { engine.fix(off) }
        awaitMain { engine.rerouteSeq == 1 }
        assertEquals(NavEngine.REROUTE_NEW, engine.rerouteResult)
        val now = engine.route!!
        assertNotSame(route, now)
        assertEquals(listOf(off, depot.location), listOf(now.points.first(), now.points.last()))
        assertEquals(now.cumulativeM.last(), engine.remainingDistanceM, 1.0)
        // The new request starts from the off-route fix.
        assertTrue(asked.last().contains("/77.425,${off.lat};"))
    }
}
