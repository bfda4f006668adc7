package com.obtevan.myandroidauto.nav

/** Where a fix stands on a route: the segment it is on, what is left and the next maneuver. */
class RouteProgress(
    val segmentIndex: Int,
    val offRouteM: Double,
    val remainingDistanceM: Double,
    val remainingTimeS: Double,
    val nextStep: RouteStep?,
    val distanceToStepM: Double,
    val arrived: Boolean
) {
    companion object {
        private const val ARRIVED_M = 30.0

        fun compute(route: Route, loc: LatLng): RouteProgress {
            val total = route.cumulativeM.last()
            // Matched however far off it is, so the caller sees how far off the route the car is.
            val fix = RouteFollower(route.points, Double.MAX_VALUE).locate(loc)
            val along = fix?.alongM ?: 0.0
            val off = fix?.offM ?: Geo.distanceM(loc, route.points.first())
            val remaining = (total - along).coerceAtLeast(0.0)
            // The planned time, shared out by the distance left.
            val time = if (total > 0) route.durationS * remaining / total else 0.0
            val next = route.steps.firstOrNull { route.cumulativeM[it.pointIndex] > along }
            val toStep = if (next != null) route.cumulativeM[next.pointIndex] - along else 0.0
            return RouteProgress(fix?.segmentIndex ?: 0, off, remaining, time, next, toStep,
                remaining <= ARRIVED_M && off <= ARRIVED_M)
        }
    }
}
