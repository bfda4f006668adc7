package com.obtevan.myandroidauto.trips

import android.content.Context
import android.content.Intent
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.CarSession

/**
 * Decides when a drive is recorded and feeds the session's one TripLog from each fix. A drive is
 * recorded while the manual switch is on, or as the trip settings say: a car linked (recCar),
 * navigating (recNav), or any drive at all (recNoCar, moving at [DRIVING_KMH] or more).
 */
object DriveRecorder {
    private const val DRIVING_KMH = 10f

    @Volatile var manual = false
        private set

    /** Flips the manual switch at once; on starts the link if it is not running, off ends the trip. */
    fun toggleManual(context: Context) {
        manual = !manual
        val s = CarLinkService.session
        if (!manual) s?.trips?.stop()
        else if (s == null) runCatching { context.startService(Intent(context, CarLinkService::class.java)) }
    }

    fun recording(s: CarSession): Boolean {
        fun on(which: String) = TripLog.records(s.context, which)
        return manual || (s.isCarConnected() && on(TripLog.REC_CAR)) ||
            (s.nav.navigating && on(TripLog.REC_NAVIGATING)) ||
            (s.nav.speedKmh >= DRIVING_KMH && on(TripLog.REC_NO_CAR))
    }

    /** A new fix from the session's NavEngine. */
    fun onLocation(s: CarSession) {
        val at = s.nav.location ?: return
        s.trips.onLocation(at, recording(s), s.nav.destination?.name)
    }

    /** Periodic: a trip ends once recording has stopped for a while. */
    fun tick(s: CarSession) = s.trips.tick(recording(s))
}
