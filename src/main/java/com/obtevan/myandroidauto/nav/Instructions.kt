package com.obtevan.myandroidauto.nav

/** Distances and durations as short metric texts: "850 m", "3.4 km", "27 km", "45 s", "1 h 05 min". */
object Instructions {

    fun distanceText(m: Double): String {
        val tens = Math.round(m / 10) * 10
        if (tens < 1000) return "$tens m"
        val tenthsKm = Math.round(m / 100)
        return if (tenthsKm < 100) "${tenthsKm / 10}.${tenthsKm % 10} km" else "${Math.round(m / 1000)} km"
    }

    fun durationText(s: Double): String {
        val secs = Math.round(s)
        if (secs < 60) return "$secs s"
        val min = Math.round(s / 60)
        return if (min < 60) "$min min" else "${min / 60} h ${"%02d".format(min % 60)} min"
    }
}
