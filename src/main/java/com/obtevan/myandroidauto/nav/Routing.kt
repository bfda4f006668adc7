/*
 * Fetches driving routes from public OSRM servers and turns the JSON replies into Route objects.
 * routes builds one request path and tries each server in order, first with a heading bias when
 * one is given and then without it. It returns the first reply that parses. parseAll checks the
 * OSRM status and maps every route. parseOne converts the GeoJSON geometry, sums distances along
 * it and ties each maneuver to a geometry vertex.
 */
package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.Http
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** Routing via public OSRM servers. */
object Routing {

    // OSRM, with one fallback mirror, tried in order.
    private val SERVERS = listOf(
        "https://router.project-osrm.org/route/v1/driving/",
        "https://routing.openstreetmap.de/routed-car/route/v1/driving/"
    )

    /**
     * An empty route list makes first() throw.
     */
    fun route(from: LatLng, to: LatLng, headingDeg: Float? = null): Route =
        routes(from, to, headingDeg, alternatives = false).first()

    /** Alternative routes, OSRM's best first. [headingDeg] biases the initial
     *  direction; if that request fails it is retried without it. */
    fun routes(from: LatLng, to: LatLng, headingDeg: Float? = null, alternatives: Boolean = true): List<Route> {
        val path = "${from.lon},${from.lat};${to.lon},${to.lat}" +
            "?overview=full&geometries=geojson&steps=true" +
            if (alternatives) "&alternatives=3" else ""

        var lastError: Exception? = null
        for (server in SERVERS) {
            val base = "$server$path"
            if (headingDeg != null) {
                // Keeps the bearing in 0..359 even for negative headings: -30.7 truncates to -30,
                // then -30 % 360 = -30, +360 = 330, and % 360 = 330.
                val bearing = ((headingDeg.toInt() % 360) + 360) % 360
                // The bearing limits only the origin to ±60°, and the empty value after the
                // semicolon leaves the destination free. A failure here is dropped, and the plain
                // request below runs on the same server.
                try { return parseAll(Http.get("$base&bearings=$bearing,60;")) }
                catch (_: Exception) { /* retry without bearings */ }
            }
            try { return parseAll(Http.get(base)) }
            catch (e: Exception) { lastError = e }
        }
        // Only plain-request failures are kept, so the thrown error comes from the last server
        // tried.
        throw lastError ?: IOException("no route")
    }

    fun parse(body: String): Route = parseAll(body).first()

    fun parseAll(body: String): List<Route> {
        val root = JSONObject(body)
        if (root.optString("code") != "Ok")
            // The error uses OSRM's message, or its code when no message is given.
            throw IllegalStateException("OSRM: ${root.optString("message", root.optString("code"))}")

        val array = root.getJSONArray("routes")
        return (0 until array.length()).map { parseOne(array.getJSONObject(it)) }
    }

    private fun parseOne(r: JSONObject): Route {
        val coords = r.getJSONObject("geometry").getJSONArray("coordinates")
        val points = ArrayList<LatLng>(coords.length())
        for (i in 0 until coords.length()) {
            val c = coords.getJSONArray(i)
            points.add(LatLng(c.getDouble(1), c.getDouble(0)))   // GeoJSON is [lon,lat]
        }
        check(points.size >= 2) { "OSRM: empty route" }

        val cum = DoubleArray(points.size)
        // cum[i] is the distance along the geometry from the start to vertex i, so cum[0] is 0 and
        // cum.last() is the full length.
        for (i in 1 until points.size) cum[i] = cum[i - 1] + Geo.distanceM(points[i - 1], points[i])

        val steps = ArrayList<RouteStep>()
        var searchFrom = 0
        val legs = r.getJSONArray("legs")
        for (l in 0 until legs.length()) {
            val legSteps = legs.getJSONObject(l).getJSONArray("steps")
            for (s in 0 until legSteps.length()) {
                val step = legSteps.getJSONObject(s)
                val m = step.getJSONObject("maneuver")
                val loc = m.getJSONArray("location")
                val pos = LatLng(loc.getDouble(1), loc.getDouble(0))

                // Find the geometry vertex this maneuver sits on (monotonic, cheap).
                var best = searchFrom
                var bestD = Double.MAX_VALUE
                // The search starts at the previous match, so pointIndex never decreases. The whole
                // remaining tail is scanned for each step.
                for (idx in searchFrom until points.size) {
                    val d = Geo.distanceM(points[idx], pos)
                    if (d < bestD) { bestD = d; best = idx }
                }
                // Example: if one step matched vertex 10, the next scans from 10 onward, so a
                // later maneuver cannot snap to an earlier vertex even when one lies closer.
                searchFrom = best

                steps.add(RouteStep(
                    type = m.optString("type"),
                    modifier = m.optString("modifier").ifEmpty { null },
                    exit = m.optInt("exit", 0),
                    drivingSide = step.optString("driving_side", "right"),
                    road = step.optString("name"),
                    pos = pos,
                    pointIndex = best
                ))
            }
        }

        // OSRM's distance is used when present, otherwise the summed geometry length. A missing
        // duration becomes 0.
        return Route(points, steps, r.optDouble("distance", cum.last()), r.optDouble("duration", 0.0), cum)
    }
}
