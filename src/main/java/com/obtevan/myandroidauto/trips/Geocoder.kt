package com.obtevan.myandroidauto.trips

import android.content.Context
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.nav.LatLng
import java.util.Locale
import org.json.JSONObject

/** Short place names for trip ends, through Nominatim's reverse lookup. Blocks; may throw. */
class Geocoder(private val context: Context) {

    /** "Street, Town" (or the place's own name) at [at]; null when nothing is known there. */
    fun nameFor(at: LatLng): String? {
        val lang = context.resources.configuration.locales[0].toLanguageTag()
        val reply = JSONObject(Http.get(String.format(Locale.US,
            "https://nominatim.openstreetmap.org/reverse?format=json&lat=%.6f&lon=%.6f&zoom=17&accept-language=%s",
            at.lat, at.lon, lang)))
        val a = reply.optJSONObject("address") ?: JSONObject()
        val local = listOf(reply.optString("name"), a.optString("road"), a.optString("suburb")).firstOrNull { it.isNotBlank() }
        val town = listOf("village", "town", "city").map { a.optString(it) }.firstOrNull { it.isNotBlank() }
        return listOfNotNull(local, town).distinct().joinToString(", ").ifEmpty { null }
    }
}
