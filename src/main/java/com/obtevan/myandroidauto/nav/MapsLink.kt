package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.Http
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

/**
 * Reads the place out of a maps link: a geo: URI or a Google Maps web link, short links followed
 * to where they lead. The result carries a point when the link has one, else the text to search.
 */
object MapsLink {

    /** What a link points at: a [location], or an address or name [query] to look up; [name] if it gives one. */
    data class Target(val location: LatLng?, val query: String?, val name: String?)

    private val WEB = Regex("^https?://(maps\\.app\\.goo\\.gl/|goo\\.gl/maps/|maps\\.google\\.[a-z.]+|(www\\.)?google\\.[a-z.]+/maps)",
        RegexOption.IGNORE_CASE)
    private val SHORT = Regex("^https?://(maps\\.app\\.)?goo\\.gl/", RegexOption.IGNORE_CASE)
    private val COORDS = Regex("^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*(?:\\((.*)\\))?\\s*$")

    /** The first maps web link in [text], such as a share of "Name\nhttps://maps.app.goo.gl/…"; null if none. */
    fun find(text: String): String? =
        Regex("https?://\\S+", RegexOption.IGNORE_CASE).findAll(text)
            .map { it.value.trimEnd('.', ',', ';', '!', '?', '"', '\'') }
            .firstOrNull { isMapsLink(it) }

    fun isMapsLink(link: String): Boolean = link.startsWith("geo:", true) || WEB.containsMatchIn(link)

    /**
     * Blocking: a short link is fetched to learn where it redirects. [near] is not needed here; the
     * caller looks a query up near it.
     */
    fun resolve(link: String, @Suppress("UNUSED_PARAMETER") near: LatLng?): Target {
        if (link.startsWith("geo:", true)) {
            // geo:lat,lon[;u=…][?q=…]; 0,0 is no place, q may be "lat,lon(Name)" or an address
            val spot = coords(link.substring(4).substringBefore('?').substringBefore(';'))?.first
                ?.takeIf { it.lat != 0.0 || it.lon != 0.0 }
            val q = param(link, "q")
            val inQ = q?.let { coords(it) }
            return when {
                inQ != null -> Target(inQ.first, null, inQ.second)
                spot != null -> Target(spot, null, q)
                else -> Target(null, q, null)
            }
        }
        val url = if (SHORT.containsMatchIn(link)) follow(link) else link
        val path = url.substringBefore('?').substringBefore('#')
        // !3d<lat>!4d<lon> is the place's own pin; @lat,lon is where the map was looking
        val pin = Regex("!3d(-?\\d+\\.\\d+)!4d(-?\\d+\\.\\d+)").find(url)
            ?.let { LatLng(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()) }
        val words = listOf("q", "query", "destination", "ll").mapNotNull { param(url, it) }
        val named = words.firstNotNullOfOrNull { coords(it) }
        // /maps/place/<name>/@… and /maps/search/<text>/@…
        fun part(kind: String) = decode(path.substringAfter("/maps/$kind/", "").substringBefore('/')).trim().ifEmpty { null }
        val text = words.firstOrNull { coords(it) == null } ?: part("search")
        val place = part("place")
        val at = Regex("@(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)").find(path)
            ?.let { LatLng(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()) }
        val spot = pin ?: named?.first ?: at.takeIf { text == null }
        return Target(spot, if (spot == null) text ?: place else null, place ?: named?.second)
    }

    /** "lat,lon" or "lat,lon(Name)" within range, with the name; else null. */
    private fun coords(s: String): Pair<LatLng, String?>? {
        val m = COORDS.find(s) ?: return null
        val lat = m.groupValues[1].toDouble()
        val lon = m.groupValues[2].toDouble()
        if (kotlin.math.abs(lat) > 90 || kotlin.math.abs(lon) > 180) return null
        return LatLng(lat, lon) to m.groupValues[3].trim().ifEmpty { null }
    }

    private fun param(url: String, key: String): String? =
        url.substringAfter('?', "").substringBefore('#').split('&')
            .firstOrNull { it.substringBefore('=') == key }
            ?.let { decode(it.substringAfter('=', "")) }?.trim()?.ifEmpty { null }

    private fun decode(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    /** Where a short link leads: its redirects followed by hand, since they change protocol. */
    private fun follow(link: String): String {
        var url = link
        repeat(5) {
            val c = URL(Http.real(url)).openConnection() as HttpURLConnection
            try {
                c.instanceFollowRedirects = false
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                if (c.responseCode !in 300..399) return url
                url = URL(URL(url), c.getHeaderField("Location") ?: return url).toString()
            } finally {
                c.disconnect()
            }
        }
        return url
    }
}
