package com.obtevan.myandroidauto.nav

/**
 * A driving route: its geometry, its maneuvers in order, OSRM's distance (m) and duration (s),
 * and [cumulativeM], the metres from the start to each vertex of [points] ([0] is 0).
 */
class Route(
    val points: List<LatLng>,
    val steps: List<RouteStep>,
    val distanceM: Double,
    val durationS: Double,
    val cumulativeM: DoubleArray
)

/**
 * One maneuver, as OSRM gives it: [type] ("depart", "turn", "roundabout", "arrive", ...), its
 * [modifier] ("left", "slight right", ...), the roundabout [exit] (0 = none), the road taken, where
 * the maneuver is, and [pointIndex], the vertex of Route.points it sits on.
 */
data class RouteStep(
    val type: String,
    val modifier: String?,
    val exit: Int,
    val drivingSide: String,
    val road: String,
    val pos: LatLng,
    val pointIndex: Int
)
