package com.obtevan.myandroidauto.trips

import android.content.Context
import android.os.SystemClock
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.nav.Geo
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.video.YouTubeLinks
import java.io.File
import org.json.JSONObject

/**
 * Trip history: where each drive started and ended, how far, for how long, and a thinned
 * path, kept in trips.json and synced with the history server.
 *
 * A trip ends once recording has not been seen for [END_AFTER_MS]; drives shorter than
 * 100 m or with fewer than two points are dropped, and the list is capped at [MAX_TRIPS].
 */
class TripLog(private val context: Context) {
    private val file = File(context.filesDir, "trips.json")

    @Synchronized
    fun all(): List<Trip> = load().sortedByDescending { it.startAt }
    @Synchronized
    fun get(id: Long): Trip? = load().firstOrNull { it.id == id }
    @Synchronized
    fun currentTrip(): Trip? = current
    private var current: Trip? = null
    private var lastPointAt = 0L
    private var recordingSeenAt = 0L

    @Synchronized
    fun onLocation(location: LatLng, recording: Boolean, destination: String?) {
        val now = System.currentTimeMillis()
        // recordingSeenAt tracks the live recording signal; tick() ends the trip once it goes stale.
        if (recording) recordingSeenAt = SystemClock.elapsedRealtime()
        var t = current
        if (t == null) {
            if (!recording) return
            // The first point gets time offset 0, so times and points start paired.
            t = Trip(now, now, now, 0.0, "", "", destination ?: "", "", "", mutableListOf(location), source = "",
                times = mutableListOf(0L))
            current = t
            lastPointAt = now
            lastLocation = location
            nameLater(t, location, isStart = true)
            return
        }
        // Skip GPS jitter while parked: a fix under 25 m from the last point within 10 s is ignored.
        val last = lastLocation ?: location
        val step = Geo.distanceM(last, location)
        if (step < 25 && now - lastPointAt < 10_000) return
        if (step < 400) t.distanceM += step // a step of 400 m or more is a GPS jump, not distance
        t.points += location
        // Add a time only while times stay paired 1:1 with points.
        if (t.times.size == t.points.size - 1) t.times += now - t.startAt
        // Long drives thin the path by halving, so it keeps a whole-trip outline.
        if (t.points.size > MAX_POINTS) thin(t)
        t.endAt = now
        if (!destination.isNullOrEmpty()) t.destination = destination
        lastPointAt = now
        lastLocation = location
    }

    private var lastLocation: LatLng? = null

    /** Finish the trip once recording has not been seen for [END_AFTER_MS]. */
    @Synchronized
    fun tick(recording: Boolean) {
        if (recording) recordingSeenAt = SystemClock.elapsedRealtime()
        val t = current ?: return
        if (!recording && SystemClock.elapsedRealtime() - recordingSeenAt > END_AFTER_MS) finish(t)
    }

    @Synchronized fun stop() { current?.let(::finish) }

    private fun finish(t: Trip) {
        // current is cleared before the length check, so a drive under 100 m is dropped, not
        // resumed.
        current = null
        lastLocation = null
        if (t.distanceM < 100 || t.points.size < 2) return
        // The name goes into this same Trip object, so it is kept whether update() finds the trip
        // already saved or not.
        t.points.lastOrNull()?.let { nameLater(t, it, isStart = false) }
        t.updatedAt = System.currentTimeMillis()
        val list = load()
        list += t
        // Other paths keep the list sorted by startAt, so index 0 is the oldest.
        while (list.size > MAX_TRIPS) list.removeAt(0)
        save(list)
        syncLater()
    }

    private fun nameLater(t: Trip, at: LatLng, isStart: Boolean) = Io.run {
        // A failed lookup leaves the name empty, and empty names are never written.
        val name = runCatching { Geocoder(context).nameFor(at) }.getOrNull().orEmpty()
        // This is the same monitor as the @Synchronized methods, so a late name cannot race an
        // edit.
        if (name.isNotEmpty()) synchronized(this) {
            if (isStart) t.startName = name else t.endName = name
            t.updatedAt = System.currentTimeMillis()
            // For a trip still in progress, update() finds no saved entry and only triggers a
            // sync.
            update(t)
        }
    }

    // Keep every other point plus the last one.
    private fun thin(t: Trip) {
        val last = t.points.size - 1
        val keep = { i: Int -> i % 2 == 0 || i == last }
        val survivors = t.points.filterIndexed { i, _ -> keep(i) }
        // Only thin times when they pair with points 1:1.
        if (t.times.size == t.points.size) {
            val kept = t.times.filterIndexed { i, _ -> keep(i) }
            t.times.clear(); t.times.addAll(kept)
        }
        t.points.clear(); t.points.addAll(survivors)
    }

    @Synchronized
    fun update(trip: Trip) {
        trip.updatedAt = System.currentTimeMillis()
        val list = load()
        val i = list.indexOfFirst { it.id == trip.id }
        // Unknown ids are not inserted, but a sync still runs.
        if (i >= 0) { list[i] = trip; save(list) }
        syncLater()
    }

    @Synchronized
    fun delete(id: Long) {
        val list = load()
        list.removeAll { it.id == id }
        save(list)
        // The id is tombstoned even if it was not in the list.
        markRemoved(listOf(id))
        syncLater()
    }

    @Synchronized
    fun delete(ids: Collection<Long>) {
        val list = load()
        list.removeAll { it.id in ids }
        save(list)
        markRemoved(ids.toList())
        syncLater()
    }

    /** Merge 2+ selected trips into one: earliest start, latest end. The old ids are
     *  tombstoned so the merge is synced. */
    @Synchronized
    fun combine(ids: Collection<Long>): Trip? {
        val list = load()
        val picked = list.filter { it.id in ids }.sortedBy { it.startAt }
        // Returns null when fewer than two of the ids exist.
        if (picked.size < 2) return null
        // Each part's times shift by its start offset from the first part; only when
        // every part has times.
        val allTimed = picked.all { it.hasTimes }
        val points = mutableListOf<LatLng>()
        val times = mutableListOf<Long>()
        val partStarts = mutableListOf<Int>()
        for (p in picked) {
            // Parts are point indices where each leg starts. Example: A has 10 points, B has 5
            // points with parts [2], so the merged parts are [10, 12].
            if (points.isNotEmpty()) partStarts += points.size   // a new leg begins at this point
            p.parts.forEach { partStarts += points.size + it }   // keep an earlier merge's splits
            points += p.points
            // Times are offsets from each trip's own start, so they are rebased on the first part.
            // If B starts 600000 ms after A, B's offset 0 becomes 600000.
            if (allTimed) p.times.forEach { times += it + (p.startAt - picked[0].startAt) }
        }
        // A fresh id that is neither in the list nor tombstoned.
        val removed = removedIds()
        var newId = System.currentTimeMillis()
        // Tombstoned ids are skipped too, because a synced tombstone would delete a trip that
        // reused its id.
        while (list.any { it.id == newId } || removed.containsKey(newId.toString())) newId++
        val merged = Trip(
            id = newId,
            startAt = picked[0].startAt,
            endAt = picked.maxOf { it.endAt },
            distanceM = picked.sumOf { t -> t.distanceM },
            startName = picked[0].startName,
            endName = picked.last().endName,
            destination = picked.lastOrNull { it.destination.isNotEmpty() }?.destination.orEmpty(),
            note = picked.map { it.note.trim() }.filter { it.isNotEmpty() }.distinct().joinToString("; "),
            tag = picked.firstOrNull { it.tag.isNotBlank() }?.tag.orEmpty(),
            points = points,
            updatedAt = System.currentTimeMillis(),
            source = if (picked.all { it.source == "unit" }) "unit" else "", // only if ALL were unit-sourced
            times = times,
            parts = partStarts,
        )
        list.removeAll { it.id in ids }
        list += merged
        if (list.size > 1) list.sortBy { it.startAt }
        save(list)
        markRemoved(picked.map { it.id })
        syncLater()
        return merged
    }

    /** Wipe every locally logged trip, tombstoning them so the next sync propagates the
     *  wipe to other devices. */
    @Synchronized
    fun clear() {
        markRemoved(load().map { it.id })
        save(mutableListOf())
        syncLater()
    }

    private val syncPrefs = context.getSharedPreferences("tripsync", Context.MODE_PRIVATE)

    /** Deleted ids -> deletion time. */
    private fun removedIds(): Map<String, Long> {
        // A missing or corrupt entry reads as no tombstones.
        val o = runCatching { JSONObject(syncPrefs.getString("removed", "{}")) }.getOrDefault(JSONObject())
        return o.keys().asSequence().associateWith { o.optLong(it) }
    }
    private fun markRemoved(ids: List<Long>) {
        val m = JSONObject(removedIds())
        val now = System.currentTimeMillis()
        ids.forEach { m.put(it.toString(), now) }
        syncPrefs.edit().putString("removed", m.toString()).apply()
    }

    /**
     * Each call starts a new thread. Sync failures are only logged, and the marks stay put so the
     * next sync retries.
     */
    fun syncLater() = Thread {
        runCatching { sync() }.onFailure { android.util.Log.w("TripLog", "Trip sync failed: ${it.message}") }
    }.start()

    /** Two-way sync with the history server: uploads trips changed since the last sync and
     *  every tombstone, then merges the server's answer (newer updatedAt wins). One sync at a time. */
    fun sync() {
        // With no history URL, sync does nothing.
        val base = YouTubeLinks.historyUrl().ifEmpty { return }
        synchronized(SYNC_LOCK) {
        // Trips changed after sentUpTo have not been sent yet; the next mark is taken before
        // the POST so an edit made during the round-trip goes out next time.
        val sentUpTo = syncPrefs.getLong("sentUpTo", 0L)
        // since is the server's own "now" from the previous answer. If the answer has no "now",
        // the old value is kept.
        val since = syncPrefs.getLong("since", 0L)
        // fetchAt is taken before the POST and saved as sentUpTo, so an edit made during the
        // round-trip has a newer updatedAt and goes out next time.
        val fetchAt = System.currentTimeMillis()

        // The copy is taken under the monitor, so the POST below runs without blocking the other
        // synchronized methods.
        val mine = synchronized(this) { load().toList() }
        val delta = org.json.JSONArray()
        mine.filter { it.updatedAt > sentUpTo }.forEach { delta.put(it.toWire()) }

        val answer = JSONObject(Http.post(
            "$base&list=trips",
            JSONObject().put("since", since).put("trips", delta)
                .put("removed", JSONObject(removedIds())).toString(),
            "application/json"))

        synchronized(this) {
            val list = load()
            // Apply server deletions first.
            val removed = answer.optJSONObject("removed") ?: JSONObject()
            // A server tombstone removes the local trip even if the local copy is newer.
            list.removeAll { removed.has(it.id.toString()) }
            val arr = answer.optJSONArray("trips") ?: org.json.JSONArray()
            for (i in 0 until arr.length()) {
                // A remote trip without id, startAt or endAt is skipped.
                val remote = Trip.fromWire(arr.getJSONObject(i)) ?: continue
                val at = list.indexOfFirst { it.id == remote.id }
                if (at < 0) list += remote
                else if (list[at].updatedAt < remote.updatedAt) { // newer wins
                    list[at] = remote
                }
            }
            // Drop a trip without a path when one with a path starts in the same minute.
            list.removeAll { t ->
                t.points.isEmpty() &&
                    list.any { it !== t && it.points.isNotEmpty() && it.startAt / 60_000 == t.startAt / 60_000 }
            }
            if (list.size > 1) list.sortBy { it.startAt }
            save(list)
        }
        // Advance the marks only after a successful round-trip.
        syncPrefs.edit()
            .putLong("sentUpTo", fetchAt)
            .putLong("since", answer.optLong("now", since))
            .apply()
        }
    }

    /** Wire form for the history server: points as an encoded polyline, times in seconds. */
    private fun Trip.toWire() = JSONObject()
        .put("id", id).put("startAt", startAt).put("endAt", endAt).put("distanceM", distanceM)
        .put("startName", startName).put("endName", endName).put("destination", destination)
        .put("note", note).put("tag", tag).put("updatedAt", updatedAt).put("source", source)
        .put("path", encodePath(points))
        .put("times", if (hasTimes) times.joinToString(",") { (it / 1000).toString() } else "")
        .put("parts", parts.joinToString(","))

    private fun Trip.Companion.fromWire(j: JSONObject) = runCatching {
        Trip(
            id = j.getLong("id"), startAt = j.getLong("startAt"), endAt = j.getLong("endAt"),
            distanceM = j.optDouble("distanceM", 0.0),
            startName = j.optString("startName"), endName = j.optString("endName"),
            destination = j.optString("destination"), note = j.optString("note"), tag = j.optString("tag"),
            points = decodePath(j.optString("path")), updatedAt = j.optLong("updatedAt"),
            source = j.optString("source"),
            times = j.optString("times").split(',').mapNotNull { it.trim().toLongOrNull()?.times(1000) }.toMutableList(),
            parts = j.optString("parts").split(',').mapNotNull { it.trim().toIntOrNull() }.toMutableList(),
        )
    }.getOrNull()

    /** Google's encoded-polyline format:
     *  5-bit varint chunks of zigzag(delta * 1e5), LSB group first, +63 ASCII. */
    private fun encodePath(points: List<LatLng>): String {
        val sb = StringBuilder()
        fun put(v: Long) {
            // Zigzag keeps the sign in the low bit: 1 becomes 2, and -1 becomes ~(-2) = 1.
            var x = if (v < 0) ((v) shl 1).inv() else v shl 1
            // Each 5-bit chunk except the last carries the 0x20 continuation bit.
            while (x >= 0x20) { sb.append(((0x20 or (x and 0x1f).toInt()) + 63).toChar()); x = x shr 5 }
            sb.append(((x.toInt()) + 63).toChar())
        }
        var pLat = 0L; var pLon = 0L
        for (p in points) {
            // Coordinates are rounded to 1e-5 degrees. Each value is a delta from the previous
            // point, and the first is a delta from 0.
            val lat = Math.round(p.lat * 1e5); val lon = Math.round(p.lon * 1e5)
            put(lat - pLat); put(lon - pLon); pLat = lat; pLon = lon
        }
        return sb.toString()
    }

    private fun decodePath(s: String): MutableList<LatLng> {
        val out = ArrayList<LatLng>(); var i = 0; var lat = 0L; var lon = 0L
        fun next(): Long { var r = 0L; var shift = 0; while (i < s.length) {
            val c = s[i++].code - 63; r = r or ((c and 0x1f).toLong() shl shift); shift += 5
            // The low bit marks a negative value, reversing the zigzag above.
            if (c < 0x20) break }; return if (r and 1L != 0L) (r shr 1).inv() else r shr 1 }
        while (i < s.length) { lat += next(); if (i > s.length) break; lon += next(); out += LatLng(lat / 1e5, lon / 1e5) }
        return out
    }

    @Synchronized
    fun tags(): List<String> = load().map { it.tag }.filter { it.isNotBlank() }.distinct().sorted()

    data class Totals(val trips: Int, val distanceM: Double, val durationS: Double)
    fun totals(since: Long, list: List<Trip> = all()): Totals {
        val picked = list.filter { it.startAt >= since }
        return Totals(picked.size, picked.sumOf { it.distanceM }, picked.sumOf { it.durationS })
    }

    fun csv(list: List<Trip> = all()): String {
        // Local time at minute precision, so seconds are lost on export and import matches on the
        // start minute.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
        val sb = StringBuilder("Start,End,From,To,Destination,Distance km,Duration min,Tag,Note\n")
        for (t in list.sortedBy { it.startAt }) sb.append(fmt.format(java.util.Date(t.startAt))).append(',')
            .append(fmt.format(java.util.Date(t.endAt))).append(',').append(csvCell(t.startName)).append(',')
            .append(csvCell(t.endName)).append(',').append(csvCell(t.destination)).append(',')
            .append("%.2f".format(java.util.Locale.US, t.distanceM / 1000)).append(',').append((t.durationS / 60).toInt()).append(',')
            .append(csvCell(t.tag)).append(',').append(csvCell(t.note)).append('\n')
        return sb.toString()
    }
    /**
     * Every cell is quoted and inner quotes are doubled, so commas and newlines survive.
     */
    private fun csvCell(s: String) = "\"" + s.replace("\"", "\"\"") + "\""

    /**
     * Import a trips CSV (the [csv] format). Rows whose start minute is already logged are
     * skipped, so re-importing never doubles the history. Returns (added, skipped). Throws
     * IllegalArgumentException with a human message for anything that is not a trips CSV.
     */
    @Synchronized
    fun importCsv(text: String): Pair<Int, Int> {
        val rows = parseCsv(text).filter { r -> r.any { it.isNotBlank() } }
        require(rows.isNotEmpty() && rows[0].firstOrNull()?.trim()?.equals("Start", true) == true) {
            "This is not a trips file exported from this app (its first line should start with \"Start,End,From,To\")."
        }
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
        val list = load()
        // Adding each new minute also skips duplicate rows within the same file.
        val existing = list.mapTo(HashSet()) { it.startAt / 60_000 }
        // Tombstoned ids are skipped too, as in combine, or the next sync would delete the trip.
        val removed = removedIds()
        var added = 0; var skipped = 0
        rows.drop(1).forEachIndexed { n, r ->
            require(r.size >= 7) { "Line ${n + 2} has ${r.size} columns; a trips file has 9." }
            val start = fmt.parse(r[0].trim(), java.text.ParsePosition(0))?.time
                ?: throw IllegalArgumentException("Line ${n + 2}: unreadable start time \"${r[0]}\".")
            if (existing.add(start / 60_000)) {
                val trip = Trip(
                    id = generateSequence(start) { it + 1 }
                        .first { id -> list.none { it.id == id } && !removed.containsKey(id.toString()) },
                    startAt = start, endAt = fmt.parse(r[1].trim(), java.text.ParsePosition(0))?.time ?: start,
                    distanceM = r[5].trim().toDoubleOrNull()?.times(1000) ?: 0.0,
                    startName = r[2], endName = r[3], destination = r[4],
                    note = r.getOrElse(8) { "" }, tag = r.getOrElse(7) { "" },
                    points = mutableListOf(), updatedAt = System.currentTimeMillis())
                list += trip
                added++
            } else skipped++
        }
        if (list.size > 1) list.sortBy { it.startAt }
        while (list.size > MAX_TRIPS) list.removeAt(0)
        save(list)
        syncLater()
        return added to skipped
    }

    /** RFC 4180 subset: quoted fields with doubled quotes, commas and newlines inside quotes. */
    private fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<MutableList<String>>()
        var row = mutableListOf<String>(); val cell = StringBuilder(); var q = false; var i = 0
        // Drops a leading byte-order mark, which some spreadsheet exports add.
        val s = text.removePrefix("\uFEFF")
        while (i < s.length) {
            val c = s[i]
            when {
                // A doubled quote inside quotes is a literal quote.
                q && c == '"' && i + 1 < s.length && s[i + 1] == '"' -> { cell.append('"'); i++ }
                c == '"' -> q = !q
                !q && c == ',' -> { row += cell.toString(); cell.setLength(0) }
                !q && (c == '\n' || c == '\r') -> {
                    // CRLF counts as one line break.
                    if (c == '\r' && i + 1 < s.length && s[i + 1] == '\n') i++
                    row += cell.toString(); cell.setLength(0)
                    rows += row; row = mutableListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        // Keeps a last row that has no trailing newline.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row += cell.toString(); rows += row }
        return rows
    }

    // The parsed log is cached process-wide; LOCK guards cache + file.
    private fun load(): MutableList<Trip> = synchronized(LOCK) {
        // Returns the cached list itself, not a copy, so callers edit the cache in place and must
        // call save() to write it to the file. sync() copies it with toList() before the network
        // call.
        cache?.let { return@synchronized it }
        val loaded = runCatching {
            val a = if (file.exists()) org.json.JSONArray(file.readText()) else org.json.JSONArray()
            // An unreadable file loads as an empty list, and the next save overwrites it.
            MutableList(a.length()) { Trip.fromJson(a.getJSONObject(it)) }
        }.getOrDefault(mutableListOf())
        cache = loaded; loaded
    }

    private fun save(list: MutableList<Trip>) = synchronized(LOCK) {
        cache = list
        file.writeText(org.json.JSONArray(list.map { it.toJson() }).toString())
    }

    companion object {
        const val MAX_POINTS = 600
        /** Rolling retention cap: above this, the oldest trips fall off. */
        const val MAX_TRIPS = 300
        /** Recording unseen this long -> the trip is over. */
        private const val END_AFTER_MS = 120_000L
        private val LOCK = Any()      // cache + file
        /**
         * Shared by every TripLog instance in the process.
         */
        private var cache: MutableList<Trip>? = null
        /** Serializes sync; separate from LOCK so the network round-trip never holds it. */
        private val SYNC_LOCK = Any()

        const val REC_CAR = "recCar"
        const val REC_NO_CAR = "recNoCar"
        const val REC_NAVIGATING = "recNav"
        const val REC_UNIT = "recUnit"

        /** Every switch defaults on except [REC_NO_CAR]. */
        fun records(context: Context, which: String) =
            context.getSharedPreferences("trips", Context.MODE_PRIVATE).getBoolean(which, which != REC_NO_CAR)
        fun setRecords(context: Context, which: String, on: Boolean) =
            context.getSharedPreferences("trips", Context.MODE_PRIVATE).edit().putBoolean(which, on).apply()

        fun startOfWeek(): Long = java.util.Calendar.getInstance().run {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            // Days back to the locale's first weekday. With Monday first, Wednesday gives
            // (4-2+7)%7 = 2 and Sunday gives (1-2+7)%7 = 6.
            add(java.util.Calendar.DAY_OF_YEAR, -((get(java.util.Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7))
            timeInMillis
        }
        fun startOfMonth(): Long = java.util.Calendar.getInstance().run {
            set(java.util.Calendar.DAY_OF_MONTH, 1)
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            timeInMillis
        }
    }
}
