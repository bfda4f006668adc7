package com.obtevan.myandroidauto.account

import android.content.Context

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone state as one blob so an account can carry it: a snapshot of the
 * listed SharedPreferences files plus the listed internal files.
 *
 * Restore is a full replace of the covered keys/files.
 */
object UserData {

    /** Preference files carried by a snapshot. */
    private val PREFS = listOf(
        "carsession", "clock", "dropbox", "music_ui", "nav", "notices", "obd", "playlists",
        "trips", "tripsync", "video"
    )

    /** filesDir files carried by a snapshot. */
    private val FILES = listOf("trips.json")

    /**
     * Shape is {"version":1,"prefs":{file:{key:[tag,value]}},"files":{name:text}}, where tag is b,
     * i, l, f, s or set.
     */
    fun snapshot(context: Context): JSONObject {
        val prefs = JSONObject()
        for (name in PREFS) {
            val all = context.getSharedPreferences(name, Context.MODE_PRIVATE).all
            // An empty file is left out; restore clears it anyway, so the result is the same.
            if (all.isEmpty()) continue
            val file = JSONObject()
            for ((k, v) in all) {
                // Typed entries so restore rebuilds the exact types.
                val entry = when (v) {
                    is Boolean -> JSONArray().put("b").put(v)
                    is Int -> JSONArray().put("i").put(v)
                    is Long -> JSONArray().put("l").put(v)
                    is Float -> JSONArray().put("f").put(v.toDouble())
                    is String -> JSONArray().put("s").put(v)
                    is Set<*> -> JSONArray().put("set").put(
                        JSONArray(v.map { it.toString() }))
                    else -> continue // unknown type: leave it local
                }
                // Floats go out as doubles and restore narrows them back with toFloat.
                file.put(k, entry)
            }
            prefs.put(name, file)
        }
        val files = JSONObject()
        for (fname in FILES) {
            val f = File(context.filesDir, fname)
            // A missing file is left out and stays deleted after restore.
            if (f.exists()) files.put(fname, f.readText())
        }
        return JSONObject().put("version", 1).put("prefs", prefs).put("files", files)
    }

    /** Remove what a snapshot can carry. */
    fun clear(context: Context) {
        for (name in PREFS) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
        // Only the listed files go; the rest of filesDir is left alone.
        for (fname in FILES) File(context.filesDir, fname).delete()
    }

    /** Replace local state with a snapshot: only known prefs/files are
     * restored, and sections missing from the snapshot stay cleared. */
    fun restore(context: Context, data: JSONObject) {
        // Clearing first makes this a full replace: keys absent from the snapshot don't survive.
        clear(context)
        val prefs = data.optJSONObject("prefs") ?: JSONObject()
        val names = prefs.keys()
        while (names.hasNext()) {
            val name = names.next()
            // Only listed names are written, so a snapshot cannot reach other prefs files such as
            // "account".
            if (name !in PREFS) continue
            // A section that is not an object throws here, after clear has already run.
            val file = prefs.getJSONObject(name)
            val e = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            val keys = file.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Entries that are not arrays, and unknown tags, are skipped; missing values fall
                // back to false, 0 or "".
                val a = file.optJSONArray(k) ?: continue
                val type = a.optString(0)
                when (type) {
                    "b" -> e.putBoolean(k, a.optBoolean(1))
                    "i" -> e.putInt(k, a.optInt(1))
                    "l" -> e.putLong(k, a.optLong(1))
                    "f" -> e.putFloat(k, a.optDouble(1).toFloat())
                    "s" -> e.putString(k, a.optString(1))
                    "set" -> {
                        // A missing array restores as an empty set.
                        val arr = a.optJSONArray(1)
                        val set = if (arr != null)
                            (0 until arr.length()).map { arr.optString(it) }.toSet()
                        else emptySet()
                        e.putStringSet(k, set)
                    }
                }
            }
            e.commit()
        }
        val files = data.optJSONObject("files") ?: JSONObject()
        val it = files.keys()
        while (it.hasNext()) {
            val fname = it.next()
            // Only names in FILES are written, so snapshot keys never choose a path.
            if (fname !in FILES) continue
            File(context.filesDir, fname).writeText(files.optString(fname))
        }
    }

    /** Stash the current phone state so [restoreGuestData] can bring it
     * back. */
    private const val GUEST = "guest-data.json"

    /**
     * The stash is not in FILES, so clear and restore leave it alone; each call overwrites the
     * last stash.
     */
    fun keepGuestData(context: Context) {
        File(context.filesDir, GUEST).writeText(snapshot(context).toString())
    }

    /** Bring back the stashed phone state. A missing or unreadable stash
     * clears the covered state instead. */
    fun restoreGuestData(context: Context) {
        val f = File(context.filesDir, GUEST)
        // An unreadable stash is treated the same as a missing one.
        val data = try { if (f.exists()) JSONObject(f.readText()) else null } catch (_: Exception) { null }
        if (data != null) restore(context, data) else clear(context)
        // Consume the stash.
        f.delete()
    }

    /** Send the current phone state to the signed-in account and note
     * when it happened. */
    fun upload(context: Context) {
        val token = Account.token(context)
        if (token.isEmpty()) return
        val body = JSONObject().put("token", token).put("data", snapshot(context))
        // call throws on failure, so the stamp below is written only after a successful upload.
        Account.call("put", body)
        // Read by uploadSoon's debounce.
        context.getSharedPreferences("account", Context.MODE_PRIVATE)
            .edit().putLong("uploadedAt", System.currentTimeMillis()).apply()
    }

    /** Background upload: skipped within three minutes of the last one,
     * silent on every error. */
    fun uploadSoon(context: Context) {
        // The application context outlives the caller for the background thread.
        val app = context.applicationContext
        val last = app.getSharedPreferences("account", Context.MODE_PRIVATE)
            .getLong("uploadedAt", 0)
        // 180_000 ms is three minutes. A failed upload writes no stamp, so it doesn't delay the
        // next try.
        if (System.currentTimeMillis() - last < 180_000) return
        Thread {
            try { upload(app) } catch (_: Exception) {}
        }.start()
    }
}
