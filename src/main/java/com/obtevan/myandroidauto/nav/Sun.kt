package com.obtevan.myandroidauto.nav

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Sun position from a location and a time. */
object Sun {

    /** Sun elevation in degrees above the horizon (negative = below it). */
    fun elevation(lat: Double, lon: Double, timeMs: Long = System.currentTimeMillis()): Double {
        // Days since J2000 epoch.
        val d = timeMs / 86_400_000.0 - 10957.5
        // Multiply degrees by this to get radians.
        val rad = PI / 180.0

        val g = rad * (357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val lng = rad * (q + 1.915 * sin(g) + 0.020 * sin(2 * g))

        val e = rad * (23.439 - 0.00000036 * d)
        val ra = atan2(cos(e) * sin(lng), cos(lng))
        val dec = asin(sin(e) * sin(lng))

        // Sidereal time, in degrees.
        val gmstDeg = (18.697374558 + 24.06570982441908 * d) % 24 * 15
        // Local hour angle is the local sidereal angle minus the right ascension.
        val h = (gmstDeg + lon) * rad - ra
        val latR = lat * rad

        // This is the standard altitude formula from latitude, declination and hour angle.
        val sinEl = sin(latR) * sin(dec) + cos(latR) * cos(dec) * cos(h)
        return asin(sinEl) / rad
    }

    /** True when the sun is more than 4° below the horizon. */
    fun isNight(lat: Double, lon: Double, timeMs: Long = System.currentTimeMillis()): Boolean =
        elevation(lat, lon, timeMs) < -4.0
}
