package com.obtevan.myandroidauto.trips

import com.obtevan.myandroidauto.nav.LatLng
import org.json.JSONArray
import org.json.JSONObject

/**
 * One logged drive. Times are ms since the epoch, [distanceM] is in metres, [times] are ms offsets
 * from [startAt] paired 1:1 with [points], and [parts] are the point indices where each combined
 * leg starts. [source] is "" for a drive recorded on the phone, "unit" for one from the car unit.
 */
class Trip(
    val id: Long,
    val startAt: Long,
    var endAt: Long,
    var distanceM: Double,
    var startName: String,
    var endName: String,
    var destination: String,
    var note: String,
    var tag: String,
    val points: MutableList<LatLng>,
    var updatedAt: Long = 0L,
    val source: String = "",
    val times: MutableList<Long> = mutableListOf(),
    val parts: MutableList<Int> = mutableListOf(),
) {
    val durationS: Double get() = (endAt - startAt) / 1000.0
    val hasTimes: Boolean get() = times.isNotEmpty() && times.size == points.size

    /** One element of trips.json: the wire keys, with points as [[lat,lon],..] and times in ms. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("startAt", startAt).put("endAt", endAt).put("distanceM", distanceM)
        .put("startName", startName).put("endName", endName).put("destination", destination)
        .put("note", note).put("tag", tag).put("updatedAt", updatedAt).put("source", source)
        .put("points", JSONArray(points.map { JSONArray().put(it.lat).put(it.lon) }))
        .put("times", JSONArray(times)).put("parts", JSONArray(parts))

    companion object {
        /** Reads what [toJson] wrote; a missing or mistyped field reads as empty, so it never throws. */
        fun fromJson(j: JSONObject): Trip {
            val id = j.optLong("id")
            val startAt = j.optLong("startAt", id)
            fun array(key: String) = j.optJSONArray(key) ?: JSONArray()
            val points = array("points").let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONArray(i)?.let { p -> LatLng(p.optDouble(0), p.optDouble(1)) }?.takeUnless { it.lat.isNaN() || it.lon.isNaN() }
                }
            }
            val times = array("times").let { a -> (0 until a.length()).map { a.optLong(it) } }
            val parts = array("parts").let { a -> (0 until a.length()).map { a.optInt(it) } }
            return Trip(
                id = id, startAt = startAt, endAt = j.optLong("endAt", startAt),
                distanceM = j.optDouble("distanceM", 0.0),
                startName = j.optString("startName"), endName = j.optString("endName"),
                destination = j.optString("destination"), note = j.optString("note"), tag = j.optString("tag"),
                points = points.toMutableList(), updatedAt = j.optLong("updatedAt"), source = j.optString("source"),
                times = times.toMutableList(), parts = parts.toMutableList(),
            )
        }
    }
}
