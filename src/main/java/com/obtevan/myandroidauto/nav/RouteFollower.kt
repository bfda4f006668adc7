package com.obtevan.myandroidauto.nav

import kotlin.math.PI
import kotlin.math.cos

/**
 * Matches points to a polyline: the nearest spot on it, how far along it that spot is and how
 * far off the line the point lies. Points more than [maxOffM] off the line are not matched.
 */
class RouteFollower(private val points: List<LatLng>, private val maxOffM: Double = MATCH_M) {

    /** The match of a point: on segment points[segmentIndex]→points[segmentIndex + 1]. */
    data class Fix(val segmentIndex: Int, val alongM: Double, val offM: Double, val point: LatLng)

    private val cum = DoubleArray(points.size).also {
        for (i in 1 until points.size) it[i] = it[i - 1] + Geo.distanceM(points[i - 1], points[i])
    }

    /** The nearest spot on the line to [p], or null with fewer than two points or too far off. */
    fun locate(p: LatLng): Fix? {
        if (points.size < 2) return null
        // Flat metres around p are exact enough at the scale of one segment.
        val kx = M_PER_DEG * cos(Math.toRadians(p.lat))
        var best = -1
        var bestD = Double.MAX_VALUE
        var bestT = 0.0
        for (i in 0 until points.size - 1) {
            val a = points[i]; val b = points[i + 1]
            val ax = (a.lon - p.lon) * kx; val ay = (a.lat - p.lat) * M_PER_DEG
            val dx = (b.lon - a.lon) * kx; val dy = (b.lat - a.lat) * M_PER_DEG
            val len2 = dx * dx + dy * dy
            val t = if (len2 > 0) (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0) else 0.0
            val x = ax + t * dx; val y = ay + t * dy
            val d = x * x + y * y
            if (d < bestD) { bestD = d; best = i; bestT = t }
        }
        val a = points[best]; val b = points[best + 1]
        val at = LatLng(a.lat + (b.lat - a.lat) * bestT, a.lon + (b.lon - a.lon) * bestT)
        val off = Geo.distanceM(p, at)
        if (off > maxOffM) return null
        return Fix(best, cum[best] + (cum[best + 1] - cum[best]) * bestT, off, at)
    }

    companion object {
        /** Beyond this many metres a point is not on the line at all. */
        const val MATCH_M = 1000.0
        private const val M_PER_DEG = 6_371_000.0 * PI / 180
    }
}
