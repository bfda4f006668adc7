package com.obtevan.myandroidauto

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shapes the engine's OBD snapshot into the web page's JSON: the status pill
 * text and colour, the HUD flag, and one entry per tile.
 */
fun obdWebJson(obd: JSONObject?, hud: Boolean): String {
    // Status pill: waiting for the car is amber, a failed connection red, no
    // adapter or no status grey, and any other status amber as given.
    val status = obd?.optString("status") ?: ""
    // Order matters. Without an adapter the status is ignored, and "connected, waiting" must be
    // tested before the exact "connected".
    val (statusText, statusCol) = when {
        obd?.optBoolean("adapter") != true -> "No adapter chosen" to "#9E9E9E"
        status.startsWith("connected, waiting") -> "Waiting for the car (ignition on?)" to "#FFB74D"
        status == "connected" -> "● ${obd.optString("label").ifEmpty { "Adapter" }}" to "#00E5A0"
        status.startsWith("not connected") -> "Not connected" to "#FF5252"
        status.isEmpty() -> "Not connected" to "#9E9E9E"
        else -> status to "#FFB74D"
    }

    val tiles = JSONArray()
    // A null snapshot or missing tiles gives an empty list.
    val raw = obd?.optJSONArray("tiles") ?: JSONArray()
    for (i in 0 until raw.length()) {
        val t = raw.getJSONObject(i)
        // A tile without a value is stale: dashes, in grey.
        val stale = !t.has("value")
        // Decimals 1 and value 12.345 give "12.3". Missing decimals means 0, giving "12".
        // Locale.US keeps the dot separator.
        val value = if (stale) "--" else
            "%.${t.optInt("decimals")}f".format(Locale.US, t.optDouble("value"))
        // Colours are ARGB ints whose alpha is dropped below. A missing colour (-1) becomes
        // "#FFFFFF", and stale gives "#6B7280".
        val col = if (stale) 0xFF6B7280.toInt() else t.optInt("colour", -1)
        val id = t.optString("id")
        tiles.put(JSONObject()
            .put("name", t.optString("name").uppercase(Locale.ROOT))
            .put("unit", t.optString("unit"))
            .put("value", value)
            .put("colour", "#%06X".format(col and 0xFFFFFF))
            .put("stale", stale)
            // How the page draws the tile: as a dial, as the RPM dial, and
            // with which style and limit.
            .put("dial", AnalogDial.isDial(id))
            .put("rpm", id == "RPMA")
            .put("style", t.optString("style"))
            .put("limit", t.optInt("limit", 0))
            .put("breached", if (t.has("breached")) t.optBoolean("breached") else JSONObject.NULL)
            // Which alert, if any, this tile feeds.
            .put("alert", when (id) {
                "0D", "SPDA" -> "speed"
                "KMPL", "KMPL5", "AVGKMPL" -> "mileage"
                else -> JSONObject.NULL
            })
        )
    }
    // Always false from this path.
    return JSONObject()
        .put("status", statusText)
        .put("statusColour", statusCol)
        .put("hud", hud)
        .put("demo", false)
        .put("tiles", tiles)
        .toString()
}
