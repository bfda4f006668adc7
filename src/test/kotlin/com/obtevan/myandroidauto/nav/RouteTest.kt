/*
 * Builds a short straight-north route by hand with known cumulative distances. It checks three
 * things: how Routing.parse places OSRM steps on geometry vertices, what RouteProgress.compute
 * reports along the route and at or past its end, and when RouteFollower.locate refuses a match.
 */
package com.obtevan.myandroidauto.nav

import kotlin.math.cos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteTest {
    /**
     * Moves a point m metres east, using 111,195 m per degree of longitude scaled by
     * cos(latitude). This flat approximation is close enough over a few kilometres.
     */
    private fun east(p: LatLng, m: Double) = LatLng(p.lat, p.lon + m / (111_195.0 * cos(Math.toRadians(p.lat))))

    // Straight north in three segments of about 333.6 m; a turn at vertex 2.
    private val line = listOf(12.600, 12.603, 12.606, 12.609).map { LatLng(it, 77.42) }
    /**
     * The steps sit at vertices 0, 2 and 3. From anywhere on segment 1 the next step is therefore
     * the turn.
     */
    private val steps = listOf("depart" to 0, "turn" to 2, "arrive" to 3).map { (t, i) ->
        RouteStep(t, null, 0, "right", "", line[i], i)
    }
    /**
     * cumulativeM[i] is the distance from the start to vertex i: 0 at i = 0, about 1000.8 m (3 ×
     * 333.6) at the end. The route's own distance and duration are 1000 m and 100 s.
     */
    private val route = Route(line, steps, 1000.0, 100.0,
        DoubleArray(4) { i -> (0 until i).sumOf { Geo.distanceM(line[it], line[it + 1]) } })
    private val seg = route.cumulativeM[1]

    @Test fun osrmStepsLandOnTheirGeometryVertex() {
        // Out and back: the arrive maneuver sits where the route began, at the last vertex.
        val reply = """{"code":"Ok","routes":[{"distance":450.0,"duration":60.0,
            "geometry":{"coordinates":[[77.42,12.6],[77.42,12.601],[77.42,12.602],[77.42,12.601],[77.42,12.6]]},
            "legs":[{"steps":[
              {"name":"Mill Road","maneuver":{"type":"depart","location":[77.42,12.6]}},
              {"name":"Mill Road","maneuver":{"type":"turn","modifier":"uturn","location":[77.42001,12.6021]}},
              {"name":"","driving_side":"left","maneuver":{"type":"arrive","location":[77.42,12.6]}}]}]}]}"""
        val r = Routing.parse(reply)
        // The turn's location lies on no vertex, so it is placed at vertex 2 (12.602), the
        // nearest. The arrive location equals both vertex 0 and vertex 4, yet it must take 4.
        assertEquals(listOf(0, 2, 4), r.steps.map { it.pointIndex })
        assertEquals("uturn", r.steps[1].modifier)
        assertNull(r.steps[0].modifier)
        assertEquals("left", r.steps[2].drivingSide)
        // Distance and duration come from the reply's own fields (450 m, 60 s). The geometry
        // length is measured separately and comes to about 444.8 m.
        assertEquals(450.0, r.distanceM, 0.0)
        assertEquals(60.0, r.durationS, 0.0)
        assertEquals(5, r.cumulativeM.size)
        assertEquals(4 * 111.2, r.cumulativeM.last(), 1.0)
    }

    @Test fun progressAlongTheRoute() {
        // 12.6045 is halfway up segment 1 (12.603 to 12.606), and the fix is 20 m east of it.
        val p = RouteProgress.compute(route, east(LatLng(12.6045, 77.42), 20.0))
        assertEquals(1, p.segmentIndex)
        assertEquals(20.0, p.offRouteM, 0.5)
        val total = route.cumulativeM.last()
        // Only the projection onto the line counts as progress, so remaining distance is total −
        // 1.5 segments. The 20 m sideways offset plays no part.
        assertEquals(total - 1.5 * seg, p.remainingDistanceM, 1.0)
        // Remaining time is the route's 100 s scaled by the fraction of the geometry length still
        // ahead.
        assertEquals(100.0 * p.remainingDistanceM / total, p.remainingTimeS, 1e-9)
        assertSame(steps[1], p.nextStep)
        // The turn is at 2 segments, so it lies 0.5 segment ahead of the projected point.
        assertEquals(0.5 * seg, p.distanceToStepM, 1.0)
        assertFalse(p.arrived)
    }

    @Test fun progressAtTheEndArrivesButNotPastIt() {
        val at = RouteProgress.compute(route, LatLng(12.609, 77.42))
        assertTrue(at.arrived)
        assertEquals(0.0, at.remainingDistanceM, 1e-6)
        assertNull(at.nextStep)
        // Half a kilometre further on, the nearest route point is still the end, yet not arrived.
        val past = RouteProgress.compute(route, LatLng(12.6135, 77.42))
        assertEquals(0.0, past.remainingDistanceM, 1e-6)
        assertFalse(past.arrived)
    }

    @Test fun followerMatchesNothingWithoutALineOrFarFromIt() {
        val near = LatLng(12.6045, 77.42)
        assertNull(RouteFollower(emptyList()).locate(near))
        assertNull(RouteFollower(line.take(1)).locate(near))
        // A fix 2000 m off the line gets no match, while a fix 100 m off does (next lines).
        assertNull(RouteFollower(line).locate(east(near, 2000.0)))
        val fix = RouteFollower(line).locate(east(near, 100.0))!!
        assertEquals(100.0, fix.offM, 1.0)
        // alongM is the projection onto the line, the same 1.5 segments as the point 100 m to the
        // west.
        assertEquals(1.5 * seg, fix.alongM, 1.0)
    }
}
