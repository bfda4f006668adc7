package com.obtevan.myandroidauto.nav

/** A point in WGS84 degrees, latitude first. */
data class LatLng(val lat: Double, val lon: Double)

/** A place found by a search: its name, the rest of its address, and where it is. */
class Place(val name: String, val address: String, val location: LatLng)
