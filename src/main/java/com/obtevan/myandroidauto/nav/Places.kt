/*
 * Looks up places by text and lists points of interest near a position, using the Photon and
 * Nominatim HTTP search services and returning Place lists. In search, Photon runs on a background
 * thread while Nominatim is queried on the caller's thread, and the two result sets are merged.
 * searchIn narrows a query to an area bounding box that is cached in areaBoxes. geocodeAddress
 * retries search with leading address parts dropped. nearby tries Nominatim feature queries first
 * and then Photon keyword variants in parallel, and every method blocks its caller on network
 * waits or sleeps.
 */
package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.Http
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.cos
import org.json.JSONArray
import org.json.JSONObject

/** Free place search + nearby POIs (no API key): Photon (OpenStreetMap) + Nominatim fallback. */
object Places {

    // --- Text search ---

    /** Search by text; biased toward [near] when given. Returns up to 12 results. */
    fun search(query: String, near: LatLng?): List<Place> {
        // Photon and Nominatim each return at most 8 results, so the merged list holds up to 16
        // before it is cut to 12.
        var u = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=8"
        if (near != null) u += "&lat=${near.lat}&lon=${near.lon}"
        // Photon runs on its own thread while Nominatim is queried here.
        // Any exception from Http.get or from parsing in this task is rethrown, wrapped, by the
        // get call below, which the catch there turns into a Photon failure.
        val task = java.util.concurrent.FutureTask(java.util.concurrent.Callable {
            parseKinds(Http.get(u))
        })
        Thread(task, "photon").start()
        var nominatim: List<Place>? = null
        var firstError: Exception? = null
        // On failure, nominatim stays null and Nominatim's exception is stored first, so when both
        // sources fail the thrown message shows Nominatim's error.
        try { nominatim = nominatimNear(query, near) } catch (e: Exception) { firstError = e }
        var roads: List<Place> = emptyList()
        var photon: List<Place> = emptyList()
        var photonOk = false
        try {
            // Waits at most 25 s; a TimeoutException is caught below like any other Photon
            // failure.
            val all = task.get(25, java.util.concurrent.TimeUnit.SECONDS)
            // The Boolean from parseKinds is true for highway features, which are moved to the end
            // of the pool.
            photon = all.filter { !it.second }.map { it.first }
            roads = all.filter { it.second }.map { it.first }
            photonOk = true
        } catch (e: Exception) { if (firstError == null) firstError = e }
        val nomOk = nominatim != null
        // One source that answered, even with zero results, is enough to return a possibly empty
        // list.
        if (!photonOk && !nomOk) {
            // Both sources failed.
            throw IOException("Search failed (${firstError?.message ?: "no answer"})")
        }
        // Photon POI results first, then Nominatim, then road/highway results at the end;
        // same-named places within 300 m are kept once.
        val merged = ArrayList<Place>()
        val pool = photon + (nominatim ?: emptyList()) + roads
        for (p in pool) {
            // The first occurrence wins, so pool order decides which copy survives; a "Central
            // Park" from Photon and one from Nominatim 120 m apart keep only the Photon entry.
            if (merged.none { it.name.equals(p.name, ignoreCase = true) && Geo.distanceM(it.location, p.location) < 300 }) {
                merged.add(p)
            }
        }
        if (near != null && merged.size > 1) {
            // sortBy is stable, so results within 100 km keep their merge order and farther ones
            // follow; a match 150 km away drops behind one 50 km away.
            merged.sortBy { if (Geo.distanceM(it.location, near) < 100_000.0) 0 else 1 }
        }
        return merged.take(12)
    }

    /** Nominatim text search, biased toward [near] via a viewbox. */
    private fun nominatimNear(query: String, near: LatLng?): List<Place> {
        var u = "https://nominatim.openstreetmap.org/search?format=json&limit=8&q=" +
            URLEncoder.encode(query, "UTF-8")
        if (near != null) {
            // viewbox biases results toward the given position (not bounded)
            val dLat = 0.5; val dLon = 0.5
            // Nominatim's viewbox is left, top, right, bottom; near (12.9, 77.6) gives
            // 77.1,13.4,78.1,12.4, and without bounded=1 it is only a preference.
            u += "&viewbox=${near.lon - dLon},${near.lat + dLat},${near.lon + dLon},${near.lat - dLat}"
        }
        val arr = JSONArray(Http.get(u))
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            val display = o.optString("display_name")
            // The name field comes first, then the text before the first comma of display_name;
            // the rest of display_name becomes the area text, and entries with no name are
            // dropped.
            val name = o.optString("name").ifEmpty { display.substringBefore(',').trim() }
            if (name.isEmpty()) null
            else Place(name, display.substringAfter(',', "").trim(),
                LatLng(o.getDouble("lat"), o.getDouble("lon")))
        }
    }

    /** Search by text restricted to a named area (city/block/...): uses the area's bounding box
     *  (padded). Falls back to a query with the area appended when the area can't be resolved. */
    fun searchIn(query: String, area: String, near: LatLng?): List<Place> {
        // An unresolved area turns into a plain search with the area appended, such as "cafe,
        // Indiranagar".
        val box = areaBox(area) ?: return search("$query, $area", near)
        // Photon: area's box + proximity.
        val bbox = "${box[0]},${box[1]},${box[2]},${box[3]}"
        var u = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(query, "UTF-8") +
            "&limit=8&bbox=$bbox"
        if (near != null) u += "&lat=${near.lat}&lon=${near.lon}"
        // A Photon error counts as no results and falls through to Nominatim, whose errors are not
        // caught and reach the caller.
        var res = try { parse(Http.get(u)) } catch (e: Exception) { emptyList() }
        if (res.isNotEmpty()) return res
        // Fallback: Nominatim bounded search inside the area's box.
        val nu = "https://nominatim.openstreetmap.org/search?format=json&limit=8&bounded=1" +
            "&viewbox=${box[0]},${box[3]},${box[2]},${box[1]}" +
            "&q=" + URLEncoder.encode(query, "UTF-8")
        val arr = JSONArray(Http.get(nu))
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            val display = o.optString("display_name")
            val name = display.substringBefore(',').trim()
            if (name.isEmpty()) null else Place(name, display.substringAfter(',', "").trim(),
                LatLng(o.getDouble("lat"), o.getDouble("lon")))
        }
    }

    /**
     * Keys are trimmed, lowercased area names; a null value caches an area that matched nothing.
     * The map is accessed only while synchronized on itself.
     */
    private val areaBoxes = HashMap<String, DoubleArray?>()
    /** Resolve an area name to [west, south, east, north], padded ~10%. Cached; network failures
     *  are NOT cached so they retry next time. */
    private fun areaBox(area: String): DoubleArray? {
        val key = area.trim().lowercase()
        // containsKey separates a cached null from a missing key. The lock is released during the
        // request, so two threads may fetch the same area and the last write stays.
        synchronized(areaBoxes) { if (areaBoxes.containsKey(key)) return areaBoxes[key] }
        val u = "https://nominatim.openstreetmap.org/search?format=json&limit=1&q=" +
            URLEncoder.encode(area, "UTF-8")
        val box = try {
            val arr = JSONArray(Http.get(u))
            val bb = arr.optJSONObject(0)?.optJSONArray("boundingbox") // [south, north, west, east]
            if (bb == null) null else {
                val s = bb.getString(0).toDouble(); val n = bb.getString(1).toDouble()
                val w = bb.getString(2).toDouble(); val e = bb.getString(3).toDouble()
                // Pads each side by 10% of the span; south 12.9 and north 13.1 give padLat 0.02,
                // so the box runs from 12.88 to 13.12.
                val padLat = (n - s) * 0.1; val padLon = (e - w) * 0.1
                doubleArrayOf(w - padLon, s - padLat, e + padLon, n + padLat)
            }
        } catch (e: Exception) { return null }  // network error → don't cache, let it retry
        synchronized(areaBoxes) { areaBoxes[key] = box }
        return box
    }

    // --- Street-number resolution (exact address geocode) ---

    /**
     * Resolve an address leniently: try the full string first; if nothing, drop the FIRST
     * comma-part (street / house number / unit) and retry, widening until something is found or
     * only one part would be left (the last part is never searched alone). Returns the matches
     * and how many leading parts were dropped (0 = exact address, >0 = partial/approximate).
     */
    fun geocodeAddress(address: String, near: LatLng?): Pair<List<Place>, Int> {
        // Blank parts are removed, so "12, MG Road, , Bengaluru" yields three parts.
        val parts = address.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // For an empty address the loop still runs once with drop 0, and the blank query breaks
        // out at once.
        for (drop in 0..parts.size.coerceAtLeast(1) - 1) {
            val q = parts.drop(drop).joinToString(", ")
            // && binds tighter than ||, so a one-part address is still searched at drop 0. For
            // "12, MG Road, Bengaluru", drop 0 and drop 1 ("MG Road, Bengaluru") are tried, and
            // drop 2 would leave one part, so the loop stops.
            if (q.isBlank() || parts.size - drop < 2 && drop > 0) break
            // Both lookups swallow errors; an empty or failed search falls through to the direct
            // Nominatim call.
            val res = try { search(q, near) } catch (e: Exception) { emptyList() }
                .ifEmpty { try { nominatim(q) } catch (e: Exception) { emptyList() } }
            if (res.isNotEmpty()) return res to drop
        }
        // When nothing is found, the drop count equals the number of parts.
        return emptyList<Place>() to parts.size
    }

    /** Direct Nominatim lookup (OpenStreetMap). */
    fun nominatim(query: String): List<Place> {
        // Returns up to 5 results, with the name taken only from display_name.
        val u = "https://nominatim.openstreetmap.org/search?format=json&limit=5&q=" +
            URLEncoder.encode(query, "UTF-8")
        val arr = JSONArray(Http.get(u))
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            val display = o.optString("display_name")
            val name = display.substringBefore(',').trim()
            if (name.isEmpty()) null
            else Place(name, display.substringAfter(',', "").trim(),
                LatLng(o.getDouble("lat"), o.getDouble("lon")))
        }
    }

    // --- Nearby POIs ---

    /** Radius for nearby results (10 km). */
    const val NEARBY_RADIUS_M = 10_000.0

    /** Nearby kinds: display label, lookup word, Photon osm_tag. */
    val NEARBY_KINDS = listOf(
        Triple("Fuel", "fuel", "amenity:fuel"),
        Triple("CNG", "cng", "amenity:fuel"),
        Triple("Mosque", "mosque", "amenity:place_of_worship"),
        Triple("ATM", "atm", "amenity:atm"),
        Triple("Food", "restaurant", "amenity:restaurant"),
        Triple("Hospital", "hospital", "amenity:hospital"),
        Triple("Parking", "parking", "amenity:parking")
    )

    // Photon keyword variants per nearby word
    private val NEARBY_WORDS = mapOf(
        "fuel" to listOf("petrol","fuel","pump","bunk","indian","bharat","hp","reliance","essar","shell","station"),
        "cng" to listOf("cng","gas"),
        "mosque" to listOf("masjid","mosque","jama","jamia"),
        "atm" to listOf("atm","bank"),
        "restaurant" to listOf("restaurant","hotel","food","biryani","cafe"),
        "hospital" to listOf("hospital","clinic","nursing"),
        "parking" to listOf("parking")
    )

    // Nominatim queries per nearby word; [key=value] selects an OSM feature type.
    private val NOMINATIM_QUERIES = mapOf(
        "fuel" to listOf("[amenity=fuel]"),
        "cng" to listOf("cng"),
        "mosque" to listOf("masjid","mosque"),
        "atm" to listOf("[amenity=atm]"),
        "restaurant" to listOf("[amenity=restaurant]"),
        "hospital" to listOf("[amenity=hospital]"),
        "parking" to listOf("[amenity=parking]")
    )

    /**
     * Nearby POIs within a 10 km radius, nearest first. Tries the Nominatim route first; if it
     * returns nothing, falls back to the Photon keyword route (NEARBY_WORDS). Throws only when
     * both routes failed.
     */
    fun nearby(word: String, tag: String, near: LatLng): List<Place> {
        var nom: List<Place>? = null; var phErr: Exception? = null
        try { nom = nearbyNominatim(word, near) } catch (e: Exception) {}
        if (nom != null && nom.isNotEmpty()) return nom
        try { return nearbyPhoton(word, tag, near) } catch (e: Exception) { phErr = e }
        // Reached only when Photon threw; an empty but successful Nominatim answer is returned as
        // zero results.
        if (nom != null) return nom   // Photon failed but Nominatim had (empty) — genuine zero
        // Throws Photon's exception only when Nominatim also failed.
        throw phErr!!
    }

    /** Nominatim by feature query (e.g. "[amenity=fuel]"), bounded to ~10 km of [near]. */
    private fun nearbyNominatim(word: String, near: LatLng): List<Place> {
        // firstCall skips the pause before the very first request.
        val all = mutableListOf<Place>(); var firstCall = true
        // A word with no entry in the table is used as its own query.
        for (q in NOMINATIM_QUERIES[word] ?: listOf(word)) {
            // Query a 3 km box, then a 10 km box.
            for (radius in doubleArrayOf(3_000.0, NEARBY_RADIUS_M)) {
                // Pauses between every pair of requests; mosque's 2 queries × 2 radii make 4
                // requests with 3 pauses, about 3.3 s plus network time.
                if (!firstCall) Thread.sleep(1100)   // at most one Nominatim request per second
                firstCall = false
                // One degree of latitude is about 111,320 m, so 3 km gives about 0.027°. The
                // longitude span is divided by cos(lat), clamped at 0.1 near the poles; at
                // latitude 60 it doubles to about 0.054°.
                val dLat = radius / 111_320.0
                val dLon = radius / (111_320.0 * cos(Math.toRadians(near.lat)).coerceAtLeast(0.1))
                val u = "https://nominatim.openstreetmap.org/search?format=json&limit=40&bounded=1" +
                    "&viewbox=${near.lon - dLon},${near.lat + dLat},${near.lon + dLon},${near.lat - dLat}" +
                    "&q=" + URLEncoder.encode(q, "UTF-8")
                val arr = JSONArray(Http.get(u))
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val display = o.optString("display_name")
                    val name = o.optString("name").ifEmpty { display.substringBefore(',').trim() }
                    if (name.isNotEmpty()) all.add(Place(name, display.substringAfter(',', "").trim(),
                        LatLng(o.getDouble("lat"), o.getDouble("lon"))))
                }
            }
        }
        // Rounding to 4 decimals (about 11 m) removes points seen in both the 3 km and 10 km
        // boxes. The square box reaches about 1.41× the radius at its corners, so results are
        // filtered to the 10 km circle and sorted nearest first.
        return all.distinctBy { "%.4f,%.4f".format(Locale.US, it.location.lat, it.location.lon) }
            .filter { Geo.distanceM(near, it.location) <= NEARBY_RADIUS_M }
            .sortedBy { Geo.distanceM(near, it.location) }
    }

    /** Photon keyword search in a ~10 km bbox; fallback for [nearby]. */
    private fun nearbyPhoton(word: String, tag: String, near: LatLng): List<Place> {
        val dLat = NEARBY_RADIUS_M / 111_320.0
        val dLon = NEARBY_RADIUS_M / (111_320.0 * cos(Math.toRadians(near.lat)).coerceAtLeast(0.1))
        // Photon's bbox is minLon, minLat, maxLon, maxLat, unlike Nominatim's viewbox order.
        val bbox = "${near.lon - dLon},${near.lat - dLat},${near.lon + dLon},${near.lat + dLat}"
        val variants = NEARBY_WORDS[word] ?: listOf(word)
        // Query every keyword variant in parallel, each with the osm_tag filter; results are
        // merged by location.
        val pool = java.util.concurrent.Executors.newFixedThreadPool(4)
        try {
            val futures = variants.map { w ->
                pool.submit(java.util.concurrent.Callable {
                    val u = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(w, "UTF-8") +
                        "&osm_tag=" + URLEncoder.encode(tag, "UTF-8") + "&limit=50&bbox=$bbox"
                    // A failed variant only adds nothing; failures surface through the probe
                    // below.
                    try { parse(Http.get(u)) } catch (e: Exception) { emptyList() }
                })
            }
            // get blocks until every variant has finished, with no timeout.
            val all = futures.flatMap { it.get() }
            val unique = all.distinctBy { "%.4f,%.4f".format(Locale.US, it.location.lat, it.location.lon) }
            // Nothing came back at all: probe Photon once so a network failure surfaces as an
            // exception instead of an empty result.
            if (unique.isEmpty() && all.isEmpty()) {
                val probe = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(variants.first(), "UTF-8") + "&limit=1"
                Http.get(probe)
            }
            return unique.filter { Geo.distanceM(near, it.location) <= NEARBY_RADIUS_M }
                .sortedBy { Geo.distanceM(near, it.location) }
        } finally {
            // Runs even when the probe throws, so the pool's threads are always released.
            pool.shutdown()
        }
    }

    /**
     * Applies parse's skip checks for properties, name, street or house number, and coordinates,
     * then pairs the flags with parse's places by index; a place with no flag at its index gets
     * false.
     */
    private fun parseKinds(body: String): List<Pair<Place, Boolean>> {
        val root = JSONObject(body)
        val feats = root.optJSONArray("features") ?: return emptyList()
        val places = parse(body)
        val kinds = (0 until feats.length()).mapNotNull { i ->
            val p = feats.getJSONObject(i).optJSONObject("properties") ?: return@mapNotNull null
            if (p.optString("name").isEmpty() && p.optString("street").isEmpty() &&
                p.optString("housenumber").isEmpty()) return@mapNotNull null
            val geom = feats.getJSONObject(i).optJSONObject("geometry")
            geom?.optJSONArray("coordinates") ?: return@mapNotNull null
            val key = p.optString("osm_key")
            // Photon's osm_key "highway" marks streets and roads, which search moves to the end.
            key == "highway"
        }
        return places.mapIndexed { i, p -> Pair(p, kinds.getOrElse(i) { false }) }
    }

    /**
     * Reads a Photon GeoJSON FeatureCollection and skips features that lack properties,
     * coordinates or any usable name.
     */
    fun parse(body: String): List<Place> {
        val root = JSONObject(body)
        val feats = root.optJSONArray("features") ?: return emptyList()
        return (0 until feats.length()).mapNotNull { i ->
            val f = feats.getJSONObject(i)
            val p = f.optJSONObject("properties") ?: return@mapNotNull null
            // GeoJSON coordinates are [lon, lat], so index 1 is the latitude.
            val coords = f.optJSONObject("geometry")?.optJSONArray("coordinates") ?: return@mapNotNull null
            // Without a name, street and house number are joined, such as "MG Road 12"; with
            // neither, the feature is skipped.
            val name = p.prop("name")
                ?: listOfNotNull(p.prop("street"), p.prop("housenumber")).joinToString(" ").ifEmpty { null }
                ?: return@mapNotNull null
            // Builds the area from street, city, state and country, leaving out parts equal to the
            // name and any duplicates.
            val area = listOfNotNull(p.prop("street"), p.prop("city"), p.prop("state"), p.prop("country"))
                .filter { it != name }.distinct().joinToString(", ")
            Place(name, area, LatLng(coords.getDouble(1), coords.getDouble(0)))
        }
    }

    /**
     * optString returns "" for a missing key, and mapping that to null lets the ?: chains and
     * listOfNotNull above skip absent fields.
     */
    private fun JSONObject.prop(k: String): String? = optString(k).ifEmpty { null }
}
