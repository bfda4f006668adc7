/*
 * Keeps one shared navigation state built from phone location fixes and fixes injected from the
 * car, and drives route preview, turn-by-turn progress and re-routing from it. Each accepted fix
 * updates the position fields, runs updateProgress while navigating, and then notifies every
 * Listener. The usual call order is start, previewRoute, optionally selectRoute, startNavigation,
 * and then stopNavigation or clearPreview. Route fetching runs through Io.run and its result comes
 * back through onMain. Those callbacks check that destination is still the same object before they
 * apply a result, so stale results are dropped.
 */
package com.obtevan.myandroidauto.nav

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.onMain
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.max

/** Shared navigation state: location, route preview, guidance and re-routing. */
class NavEngine(private val context: Context) {

    /**
     * Gets one callback with no arguments after any state change; listeners read the public
     * properties to see what changed.
     */
    fun interface Listener {
        fun onNavStateChanged()
    }

    var location: LatLng? = null
        private set
    /** Accuracy of the current fix, meters (0 = unknown). */
    var accuracyM: Float = 0f
        private set
    var bearing: Float? = null  // travel heading in degrees; kept while stationary
        private set
    /**
     * Set by every accepted fix. The phone path converts m/s by 3.6, so 10 m/s becomes 36 km/h,
     * and a phone fix without speed gives 0.
     */
    var speedKmh: Float = 0f
    var altitudeM: Double? = null
        private set
    var destination: Place? = null
        private set
    var route: Route? = null  // selected route while previewing/navigating
        private set
    var alternatives: List<Route> = emptyList()  // preview only
        private set
    var navigating: Boolean = false
        private set
    var nextStep: RouteStep? = null
        private set
    var distanceToStepM: Double = 0.0
        private set
    var remainingDistanceM: Double = 0.0
        private set
    var remainingTimeS: Double = 0.0
        private set
    var arrived: Boolean = false
        private set
    var rerouting: Boolean = false
        private set
    /** Bumped each time a re-route finishes. */
    var rerouteSeq: Int = 0
        private set
    /** "new", "same", or "failed" for the latest finished re-route. */
    var rerouteResult: String = ""
        private set

    // Off-route / wrong-heading detection during active navigation.
    private var offRouteCount = 0
    /**
     * Counts consecutive fixes whose heading points more than 120 degrees away from the current
     * route segment; four in a row trigger an automatic re-route.
     */
    private var wrongWayCount = 0
    // Off-route distance right after the last re-route; widens the tolerance until back on route.
    private var offRouteBaselineM = 0.0
    /**
     * Set both when a re-route starts and when it finishes, so automatic re-routes are held off
     * for REROUTE_GAP_MS after either moment.
     */
    private var lastRerouteAt = 0L
    private var lastCarGpsAt = 0L  // last accepted car GPS fix
    private var lastOwnFixAt = 0L  // last accepted own (phone) fix
    private var sourceChangedAt = 0L  // when the location source last switched; re-routing waits a grace period after
    // Sticky chosen route: automatic re-routes rejoin it further ahead, and once
    // the driver is back on it we switch back to it.
    private var chosen: Route? = null
    private var chosenDoneM = 0.0  // chosen-route meters passed (monotonic)

    /**
     * Time of the last phone GPS-provider fix; phone network fixes that arrive within 10 s of it
     * are dropped.
     */
    private var lastGpsFixAt = 0L

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listening = false
    /**
     * Copy-on-write, so a listener can add or remove listeners while notifyChanged is iterating.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            val now = SystemClock.elapsedRealtime()
            // car GPS is followed while it is fresh
            if (now - lastCarGpsAt < OWN_FIX_HOLD_MS) return
            if (loc.provider == LocationManager.GPS_PROVIDER) {
                lastGpsFixAt = now
            } else if (now - lastGpsFixAt < 10000L) {
                return  // a recent GPS fix beats network fixes
            }
            // Records a source switch when the car had supplied fixes and no phone fix was
            // accepted for over 5 s; re-routing then waits SOURCE_GRACE_MS.
            if (lastCarGpsAt > 0L && now - lastOwnFixAt > OWN_FIX_HOLD_MS) sourceChangedAt = now
            location = LatLng(loc.latitude, loc.longitude)
            accuracyM = if (loc.hasAccuracy()) loc.accuracy else 0f
            altitudeM = if (loc.hasAltitude()) loc.altitude else null
            lastOwnFixAt = now
            speedKmh = if (loc.hasSpeed()) 3.6f * loc.speed else 0f
            // The bearing is only taken above 1 m/s, so a standing car keeps its last heading
            // instead of a noisy one.
            if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1f) bearing = loc.bearing
            if (navigating) updateProgress()
            notifyChanged()
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Inject a location fix received from the car. Fixes that are not from GPS
     * are skipped while the phone's own fix is fresh.
     */
    fun injectLocation(lat: Double, lon: Double, speedKmhIn: Float, bearingIn: Float?,
                       altitude: Double? = null, accuracy: Float = 0f,
                       fromGps: Boolean = true) {
        val now = SystemClock.elapsedRealtime()
        // own fix is authoritative while fresh
        if (!fromGps && now - lastOwnFixAt < OWN_FIX_HOLD_MS) return
        // Counts as a source switch when no car GPS fix came in the last 5 s, and this includes
        // the very first one.
        if (fromGps && now - lastCarGpsAt > OWN_FIX_HOLD_MS) sourceChangedAt = now
        if (fromGps) lastCarGpsAt = now
        location = LatLng(lat, lon)
        accuracyM = accuracy
        altitudeM = altitude
        speedKmh = speedKmhIn
        if (bearingIn != null && speedKmhIn > 3f) bearing = bearingIn
        if (navigating) updateProgress()
        notifyChanged()
    }

    fun addListener(listener: Listener) { listeners.add(listener) }
    fun removeListener(listener: Listener) { listeners.remove(listener) }

    private fun notifyChanged() {
        for (listener in listeners) listener.onNavStateChanged()
    }

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")  // guarded by hasLocationPermission()
    fun start() {
        // Calling this again does nothing. Without fine location permission nothing is registered,
        // so a later call can retry.
        if (listening || !hasLocationPermission()) return
        listening = true
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (provider !in locationManager.allProviders) continue
            // Seeds the location from the last known fix only while none exists. GPS is tried
            // first, so the network provider's last fix is used only when GPS had none. Both go
            // through the same filtering as live fixes.
            if (location == null) {
                val last = locationManager.getLastKnownLocation(provider)
                if (last != null) locationListener.onLocationChanged(last)
            }
            // Asks for a fix every 1000 ms with no minimum distance, delivered on the main looper.
            locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper())
        }
    }

    fun stop() {
        if (!listening) return
        listening = false
        locationManager.removeUpdates(locationListener)
    }

    /**
     * Compute route alternatives to [place] from the current location. Fetching
     * runs off the main thread; [onDone] fires on the main thread with the
     * selected route, or null and an error message.
     */
    fun previewRoute(place: Place, onDone: (Route?, String?) -> Unit) {
        // The origin is captured here, so fixes that arrive during the fetch don't change the
        // alternatives being computed.
        val origin = location
        if (origin == null) {
            onDone(null, context.getString(R.string.no_location_for_route))
            return
        }
        // destination also serves as the token the callback checks; a newer preview or a clear
        // replaces it and the old result is discarded.
        destination = place
        route = null
        navigating = false
        arrived = false
        notifyChanged()

        alternatives = emptyList()
        Io.run { Routing.routes(origin, place.location) }.onMain(context) {
            results, _ ->
            if (destination !== place) return@onMain  // cancelled meanwhile
            alternatives = results ?: emptyList()
            // The first alternative is selected by default. A null or empty result leaves route
            // null and reports no_route.
            route = alternatives.firstOrNull()
            notifyChanged()
            onDone(route, if (route == null)
                context.getString(R.string.no_route) else null)
        }
    }

    /** Choose which of the previewed alternatives to use. */
    fun selectRoute(index: Int) {
        // The selection is frozen during navigation, and an index out of range is ignored.
        if (navigating) return
        val r = alternatives.getOrNull(index) ?: return
        route = r
        notifyChanged()
    }

    private var navStartedAt = 0L
    private var drivenM = 0.0
    private var lastAlongM = -1.0
    private var lastAlongRoute: Route? = null

    fun startNavigation() {
        if (route == null) return
        // Resets the ETA pacing and the chosen-route progress, so paced and backTo start from zero
        // for this trip.
        navStartedAt = SystemClock.elapsedRealtime()
        drivenM = 0.0
        lastAlongM = -1.0
        lastAlongRoute = null
        chosen = route
        chosenDoneM = 0.0
        alternatives = emptyList()  // preview-only selection mode ends here
        navigating = true
        arrived = false
        offRouteCount = 0
        offRouteBaselineM = 0.0
        wrongWayCount = 0
        // Fills in the first step and the remaining figures right away instead of waiting for the
        // next fix.
        updateProgress()
        notifyChanged()
    }

    fun stopNavigation() {
        // A re-route still in flight finds navigating false and discards its result.
        chosen = null
        navigating = false
        arrived = false
        rerouting = false
        route = null
        destination = null
        nextStep = null
        notifyChanged()
    }

    /** Back out of preview/alternative-selection mode without touching navigation. */
    fun clearPreview() {
        if (navigating) return  // keep the active route
        route = null
        destination = null
        alternatives = emptyList()
        arrived = false
        notifyChanged()
    }

    private fun updateProgress() {
        // Without both a route and a location, the progress fields keep their old values.
        val r = route ?: return
        val loc = location ?: return
        val progress = RouteProgress.compute(r, loc)
        nextStep = progress.nextStep
        distanceToStepM = progress.distanceToStepM
        remainingDistanceM = progress.remainingDistanceM
        remainingTimeS = paced(r, progress)
        arrived = progress.arrived
        // Off-route logic is skipped while a re-route is in flight, so one detour can't queue a
        // second request.
        if (navigating && !rerouting) {
            // Track progress on the chosen route; when a detour is left but the
            // chosen route matches again, switch back to it.
            val c = chosen
            if (c != null) {
                // When the current route is a detour, the fix is matched against the chosen route
                // separately to see whether the driver is back on it.
                val onChosen = if (c === r) progress else RouteProgress.compute(c, loc)
                val ok = onChosen.offRouteM <= OFF_ROUTE_M
                if (ok) run {
                    // Tells how far along the chosen route the fix lies; for example, a 10 000 m
                    // route with 7 200 m remaining gives 2 800 m.
                    val done = c.cumulativeM.last() - onChosen.remainingDistanceM
                    // chosenDoneM only grows. On the chosen route itself a forward jump of 1500 m
                    // or more is rejected, while from a detour any forward value is accepted.
                    if (done > chosenDoneM && (done - chosenDoneM < 1500.0 || c !== r)) chosenDoneM = done
                    // Switches back only when the fix is within 60 m of the chosen route and more
                    // than 60 m off the detour.
                    if (c !== r && progress.offRouteM > OFF_ROUTE_M) {
                        route = c
                        offRouteCount = 0
                        // This recursion runs only once, because route now is chosen and so c ===
                        // r.
                        updateProgress()  // re-match this fix against the chosen route
                        return
                    }
                }
            }
            // Off-route / wrong-way detection on each fix.
            val now = SystemClock.elapsedRealtime()
            // Automatic re-routes are held off for 8 s after the last re-route and for 15 s after
            // a source switch. The counters still advance during that time.
            val pacedOut = now - lastRerouteAt < REROUTE_GAP_MS || now - sourceChangedAt < SOURCE_GRACE_MS
            val rough = accuracyM > ROUGH_FIX_M  // bad signal: don't re-route
            if (progress.offRouteM <= OFF_ROUTE_M) offRouteBaselineM = 0.0
            // If a new route starts 100 m away from the car, the tolerance is 140 m instead of 60
            // m, until a fix within 60 m resets the baseline to 0.
            val offRouteTolerance = max(OFF_ROUTE_M, offRouteBaselineM + 40)
            // Three consecutive fixes beyond the tolerance trigger a re-route. A rough fix
            // (accuracy over 35 m) resets the count.
            if (!rough && progress.offRouteM > offRouteTolerance) {
                offRouteCount++
                if (offRouteCount >= 3 && !pacedOut) reroute(loc, manual = false)
            } else {
                offRouteCount = 0
            }
            val headingDeg = bearing
            // The wrong-way check needs a heading, a fix that isn't rough, a speed over 15 km/h
            // and a position on the route; otherwise wrongWayCount is left unchanged.
            if (headingDeg != null && !rough && speedKmh > 15f &&
                progress.offRouteM <= OFF_ROUTE_M) {
                // Clamped so that i + 1 is always a valid point index.
                val i = progress.segmentIndex.coerceIn(0, r.points.size - 2)
                val routeBearing = Geo.bearing(r.points[i], r.points[i + 1])
                // Normalizes the difference to -180..180. For example, heading 10 and route
                // bearing 350 give (-340 + 540) % 360 - 180 = 20, which counts as going the right
                // way.
                val diff = ((headingDeg - routeBearing) % 360.0 + 540) % 360 - 180
                if (abs(diff) > 120) {
                    wrongWayCount++
                    if (wrongWayCount >= 4 && !pacedOut) reroute(loc, manual = false)
                } else wrongWayCount = 0
            }
        }
    }

    /** Force a re-route from the current location now. */
    fun rerouteNow() {
        if (!navigating || rerouting) return
        // Without a location the attempt is reported as failed at once by bumping rerouteSeq.
        val loc = location ?: run {
            rerouteResult = REROUTE_FAILED
            rerouteSeq++
            notifyChanged()
            return
        }
        reroute(loc, manual = true)
    }

    private fun reroute(fromLoc: LatLng, manual: Boolean) {
        val dest = destination ?: return
        // The counters and lastRerouteAt are reset before the fetch, so detection starts fresh
        // once the attempt ends.
        rerouting = true
        offRouteCount = 0
        wrongWayCount = 0
        lastRerouteAt = SystemClock.elapsedRealtime()
        notifyChanged()
        val h = bearing  // heading is only used while moving
        // The heading is passed to routing only above 10 km/h.
        val usable = if (h != null && speedKmh > 10f) h else null
        val before = route
        // Automatic re-routes try to rejoin the chosen route ahead of the driven part.
        val baseRoute = if (manual) null else chosen
        // Captured before the fetch, so the background work reads a fixed value.
        val baseDoneM = chosenDoneM
        Io.run {
            val merged = if (baseRoute != null) backTo(baseRoute, baseDoneM, fromLoc, usable) else null
            // When splicing onto the chosen route isn't possible, a full route to the destination
            // is fetched instead.
            merged ?: Routing.route(fromLoc, dest.location, usable)
        }.onMain(context) { result, _ ->
            rerouting = false
            // A result is applied only if the same trip is still active; otherwise only rerouting
            // is cleared and listeners are notified.
            if (navigating && destination === dest) {
                rerouteResult = when {
                    result == null -> REROUTE_FAILED
                    // Only a manual re-route can report "same". In that case the old route and the
                    // chosen route stay as they were.
                    manual && before != null && sameWay(before, result) -> REROUTE_SAME
                    else -> {
                        // baseline for the new route's off-route tolerance
                        offRouteBaselineM = location?.let { RouteProgress.compute(result, it).offRouteM } ?: 0.0
                        route = result
                        if (manual) {  // manual re-routes replace the chosen route
                            chosen = result
                            chosenDoneM = 0.0
                        }
                        updateProgress()
                        REROUTE_NEW
                    }
                }
                // Bumped for every applied outcome, failure included, so listeners can react to
                // each finished attempt.
                rerouteSeq++
                lastRerouteAt = SystemClock.elapsedRealtime()
            }
            notifyChanged()
        }
    }

    /**
     * Splice a short detour from [fromLoc] onto the chosen route [c], rejoining it
     * [JOIN_AHEAD_M] past the farther of [doneM] and the nearest point on [c].
     * Returns null to fall back to a full re-route.
     */
    private fun backTo(c: Route, doneM: Double, fromLoc: LatLng, heading: Float?): Route? {
        val follower = RouteFollower(c.points)
        // A location that can't be matched to the chosen route counts as its start.
        val snapped = follower.locate(fromLoc)?.alongM ?: 0.0
        val merge = maxOf(doneM, snapped) + JOIN_AHEAD_M  // rejoin ahead of the driven part
        val total = c.cumulativeM.last()
        // Gives up when the join point would fall in the last 400 m. For example, doneM 9 300 on a
        // 10 000 m route gives a merge point of 9 700, which is past 9 600, so the result is null.
        if (merge > total - JOIN_AHEAD_M) return null
        var i = c.cumulativeM.indexOfFirst { it >= merge }
        // The join must be at an interior point, so the detour end and the kept tail each have at
        // least one segment.
        if (i <= 0 || i >= c.points.size - 1) return null
        // don't rejoin exactly at a step point
        while (i < c.points.size - 2 && c.steps.any { it.pointIndex == i }) i++
        val detour = try { Routing.route(fromLoc, c.points[i], heading) }
        catch (e: Exception) { return null }

        val points = ArrayList<LatLng>(detour.points.size + c.points.size - i)
        points.addAll(detour.points)
        // Point i is skipped because the detour already ends on it.
        points.addAll(c.points.subList(i + 1, c.points.size))
        // For example, a 20-point detour joining at i = 50 gives a shift of -31, so original index
        // 51 becomes 20, just after the detour's last point at 19.
        val shift = detour.points.size - 1 - i  // re-index the kept original points
        // The detour's arrive step is dropped because the trip continues; only original steps
        // after the join point are kept.
        val steps = detour.steps.filter { it.type != "arrive" } + c.steps
            .filter { it.pointIndex > i }
            .map { it.copy(pointIndex = it.pointIndex + shift) }
        val cum = DoubleArray(points.size)
        for (k in 1 until points.size) cum[k] = cum[k - 1] + Geo.distanceM(points[k - 1], points[k])
        val rest = total - c.cumulativeM[i]
        // Scales the chosen route's duration by the share of distance left; for example, 3 000 m
        // of 10 000 m at 900 s gives 270 s. The total > 0 check prevents division by zero.
        val restS = if (total > 0) c.durationS * rest / total else 0.0
        return Route(points, steps, detour.distanceM + rest, detour.durationS + restS, cum)
    }

    /**
     * ETA that blends the planned pace with the pace driven so far, weighted by
     * distance driven (up to 70%). Before 500 m and 60 s of driving: the planned
     * remaining time.
     */
    private fun paced(r: Route, progress: RouteProgress): Double {
        val planned = progress.remainingTimeS
        // Outside navigation the planned time is returned unchanged and no distance is counted.
        if (!navigating || navStartedAt == 0L) return planned
        // count only forward progress on the same route; jumps of 1 km or more are ignored
        val along = r.cumulativeM.last() - progress.remainingDistanceM
        // A sample counts only when the previous one was on the same route object, so a route
        // switch adds no false jump.
        if (lastAlongRoute === r && lastAlongM >= 0) {
            val d = along - lastAlongM
            if (d > 0 && d < 1000) drivenM += d
        }
        lastAlongRoute = r
        lastAlongM = along
        val elapsedS = (SystemClock.elapsedRealtime() - navStartedAt) / 1000.0
        if (drivenM < 500 || elapsedS < 60 || progress.remainingDistanceM <= 0) return planned
        val drivenPace = elapsedS / drivenM  // s/m actually achieved
        val plannedPace = planned / progress.remainingDistanceM
        // The weight grows by 0.1 per 500 m driven and stops at 0.7. For example, 2 000 m in 200 s
        // gives w 0.4 and a driven pace of 0.1 s/m. With a planned 0.08 s/m over 5 000 m left, the
        // result is 5 000 × (0.6 × 0.08 + 0.4 × 0.1) = 440 s.
        val w = (drivenM / 5000.0).coerceIn(0.0, 0.7)
        return progress.remainingDistanceM * ((1 - w) * plannedPace + w * drivenPace)
    }

    /**
     * True when [route] stays within 25 m of [old] for its first 3 km, so a
     * manual re-route can be reported as "same" instead of a new route.
     */
    private fun sameWay(old: Route, route: Route): Boolean {
        // Walks the new route while adding up distance. The 3 km check runs before locate, so the
        // first point past 3 km isn't tested.
        val follower = RouteFollower(old.points)
        var walked = 0.0
        var prev: LatLng? = null
        for (p in route.points) {
            prev?.let { walked += Geo.distanceM(it, p) }
            prev = p
            if (walked > 3000) return true  // matched far enough
            // A point that can't be matched to the old route at all counts as a real alternative.
            val fix = follower.locate(p) ?: return false
            if (fix.offM > 25) return false  // a real alternative, not a subtle variant
        }
        // A new route shorter than 3 km that stays within 25 m all the way also counts as the
        // same.
        return true
    }

    companion object {
        /**
         * The values rerouteResult takes, for listeners to compare against.
         */
        const val REROUTE_NEW = "new"
        const val REROUTE_SAME = "same"
        const val REROUTE_FAILED = "failed"
        /**
         * Distances are in meters and times in milliseconds of elapsedRealtime. ROUGH_FIX_M is
         * compared with the accuracy radius of the fix.
         */
        private const val JOIN_AHEAD_M = 400.0
        private const val OFF_ROUTE_M = 60.0
        private const val OWN_FIX_HOLD_MS = 5000L
        private const val REROUTE_GAP_MS = 8000L
        private const val ROUGH_FIX_M = 35f
        private const val SOURCE_GRACE_MS = 15000L
    }
}
