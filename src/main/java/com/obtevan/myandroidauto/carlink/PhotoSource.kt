package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Photos for the slideshow, read from a plain http(s) address. A page found there
 * can be:
 *
 *  1. a folder index page   "https://.../pics/"     → the picture links found on it
 *  2. a JSON list           "https://.../list.json" → an array of urls, or an object
 *                           with an "images", "photos", "files" or "items" array of
 *                           urls or of objects carrying "url", "src" or "name"
 *
 * The pictures at the address and each sub-folder under it are the picture
 * sets. Pictures are shown set by set, each set in a shuffled order per pass.
 * Downscaled JPEGs are cached LRU so re-showing a picture costs nothing.
 */
object PhotoSource {

    private const val PREFS = "photos"
    private const val CACHE = 6
    // Default address when none is saved.
    const val DEFAULT_URL = "https://pictures.example/show/"
    private const val LIST_MAX_AGE_MS = 60_000L

    @Volatile var version = 0
        private set
    @Volatile private var listedAt = 0L
    @Volatile var lastError: String? = null
        private set

    fun address(context: Context): String {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("url", "")
        // Unset or blank, or pointing at a retired default → the default folder.
        return if (stored.isNullOrBlank() || stored in OLD_DEFAULTS)
            DEFAULT_URL else stored
    }

    private val OLD_DEFAULTS = setOf(
        "https://pictures.example/old/",
        "https://pictures.example/old")
    fun intervalS(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("interval", 8)

    fun save(context: Context, url: String, intervalS: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", url.trim())
            .putInt("interval", intervalS.coerceIn(2, 600)).apply()
        // Zero marks the list stale so the next stateJson refreshes. Clearing the cache and
        // bumping the version makes clients drop pictures from the old address.
        listedAt = 0L
        synchronized(cache) { cache.clear() }
        version++
        Thread {
            try {
                refresh(context)
            } catch (_: Exception) {
            }
        }.start()
    }

    @Volatile private var list: List<String> = emptyList()

    /** Count, interval, version and address; refreshes the list in the
     *  background if it is stale. */
    fun stateJson(context: Context): JSONObject {
        if (address(context).isNotEmpty() &&
            SystemClock.elapsedRealtime() - listedAt > LIST_MAX_AGE_MS && listedAt >= 0
        ) {
            // Stamped before the thread starts so repeated calls within a minute do not start more
            // refreshes.
            listedAt = SystemClock.elapsedRealtime()
            Thread {
                try {
                    refresh(context)
                } catch (_: Exception) {
                }
            }.start()
        }
        return JSONObject().put("count", list.size).put("interval", intervalS(context))
            .put("version", version).put("url", address(context))
    }

    /** Count (and last error), refreshing on demand. */
    fun infoJson(context: Context): JSONObject {
        // Reads the network on the calling thread when nothing is listed or the address changed.
        if (list.isEmpty() || listedFrom != address(context)) refresh(context)
        val j = JSONObject().put("ok", true).put("count", list.size)
            .put("interval", intervalS(context)).put("version", version)
        lastError?.let { j.put("error", it) }
        return j
    }

    /** Picture sets: the address's own pictures, then one per sub-folder of it,
     *  each holding that folder's pictures and those of the folders below it. */
    @Volatile private var sets: List<List<String>> = emptyList()
    @Volatile private var listedFrom = ""
    private val SUBFOLDER = Regex("""href\s*=\s*["']([^"'?#]+/)["']""", RegexOption.IGNORE_CASE)

    /** Read ONE page (one level): the pictures written on it, and the folder
     *  links it carries. Links resolve against where the page actually went
     *  (after redirects). */
    private fun readFolder(address: String): Pair<List<String>, List<String>> {
        val page = fetchText(address)
        val base = page.url
        val pics = parse(page.body, page.type).mapNotNull {
            try {
                URL(base, it.trim()).toString()
            } catch (_: Exception) {
                null
            }
        }.distinct()
        // Only folder links that lead below this page are followed.
        val subs = firstGroups(SUBFOLDER, page.body)
            .mapNotNull { try { URL(base, it).toString() } catch (_: Exception) { null } }
            .filter { it.startsWith(base.toString()) && it != base.toString() }.distinct()
        return Pair(pics, subs)
    }

    /** Gather the pictures under a folder: its own AND those of its
     *  sub-folders, descending up to [depth] levels deep. */
    private fun readAll(address: String, depth: Int): List<String> {
        val (pics, subs) = try {
            readFolder(address)
        } catch (_: Exception) {
            // An unreadable sub-folder counts as empty instead of failing the whole listing.
            return emptyList()
        }
        if (depth <= 0) return pics
        // refresh passes 4, so a set covers its folder plus four levels below.
        val below = subs.flatMap { readAll(it, depth - 1) }
        return (pics + below).distinct()
    }

    /**
     * Serializes concurrent refreshes from the background threads and the callers below.
     */
    @Synchronized
    fun refresh(context: Context) {
        val base = address(context)
        if (base.isEmpty()) {
            if (list.isNotEmpty()) {
                list = emptyList()
                sets = emptyList()
                version++
            }
            lastError = null
            return
        }
        try {
            // Sets = the pictures at the address itself, then the folders under it, each
            // gathered up to four levels deep; empty ones are dropped.
            val (own, subs) = readFolder(base)
            val found = (listOf(own) + subs.map { readAll(it, 4) })
                .filter { it.isNotEmpty() }
            val flat = found.flatten()
            // Bump the version only when the content changed.
            if (found != sets || listedFrom != base) {
                sets = found
                list = flat
                version++
            }
            listedFrom = base
            lastError = if (flat.isEmpty()) "No pictures found at " + base else null
        } catch (e: Exception) {
            lastError = "Could not read " + base + ": " + (e.message ?: e.javaClass.simpleName)
        }
        // Set on failure too, so a broken address is retried at most once a minute from stateJson.
        listedAt = SystemClock.elapsedRealtime()
    }

    private fun parse(body: String, type: String): List<String> {
        val trimmed = body.trimStart()
        // Malformed JSON or an object without a known array falls through to link scanning.
        if (trimmed.startsWith("[") || trimmed.startsWith("{") || type.contains("json")) {
            try {
                val arr = when {
                    trimmed.startsWith("[") -> JSONArray(trimmed)
                    else -> {
                        val o = JSONObject(trimmed)
                        o.optJSONArray("images") ?: o.optJSONArray("photos")
                            ?: o.optJSONArray("files") ?: o.optJSONArray("items")
                    }
                }
                if (arr != null) {
                    val out = ArrayList<String>()
                    for (i in 0 until arr.length()) {
                        val v = arr.get(i)
                        val u = when (v) {
                            is String -> v
                            is JSONObject -> v.optString("url").ifEmpty {
                                v.optString("src").ifEmpty { v.optString("name") }
                            }.takeIf { it.isNotEmpty() }
                            else -> null
                        }
                        if (u != null) out.add(u)
                    }
                    return out
                }
            } catch (_: Exception) {
            }
        }
        // Index page: picture links. Viewer icons ("/icons/image.gif") carry a
        // picture extension too and are skipped. Order kept, no dedupe here.
        val pics = Regex(
            """href\s*=\s*["']([^"'#?]+\.(?:$EXTENSIONS))(?:\?[^"']*)?["']""",
            RegexOption.IGNORE_CASE).findAll(body).map { it.groupValues[1] }
            .filterNot { it.startsWith("/icons/") }.toList()
        if (pics.isNotEmpty()) return pics
        // No picture links — maybe the page shows them as SRC (a gallery):
        // take those, minus the viewer's own icons. Still no dedupe.
        return Regex(
            """(?:href|src)\s*=\s*["']([^"'#?]+\.(?:$EXTENSIONS))(?:\?[^"']*)?["']""",
            RegexOption.IGNORE_CASE).findAll(body).map { it.groupValues[1] }
            .filterNot { it.startsWith("/icons/") }.toList()
    }

    private fun firstGroups(regex: Regex, body: String): List<String> =
        regex.findAll(body).map { it.groupValues[1] }.toList()

    /**
     * Fixed for the life of the process, so the order is stable while running but differs after a
     * restart.
     */
    private val salt = java.util.Random().nextLong()

    /** Round [i] over set [s]: a stable permutation per pass (re-shuffled when
     *  the set size changes), so every picture shows once per pass in random order. */
    private fun shuffled(i: Int, n: Int, set: Int): Int {
        // The pass number seeds the permutation, so the same i, n and set always give the same
        // picture. With n = 5 and i = 12 this is pass 2, slot 2, and each pass shows all five
        // once.
        val round = Math.floorDiv(i, n)
        val order = (0 until n).toMutableList()
        java.util.Collections.shuffle(order,
            java.util.Random(salt * 31 + round * 1_000_003L + n * 7919L + set))
        return order[Math.floorMod(i, n)]
    }

    private fun pick(i: Int): String? {
        val all = sets
        if (all.isEmpty()) return null
        // Cycle the SETS; within each, cycle its PICTURES (shuffled per pass) — a
        // set is never mixed into another as the run steps along.
        val s = Math.floorMod(i, all.size)
        val set = all[s]
        // Sets take turns: with 3 sets, i = 7 picks set 7 mod 3 = 1 and step 7 div 3 = 2 of that
        // set's shuffled order, so each set advances one picture per full cycle of sets.
        return set[shuffled(Math.floorDiv(i, all.size), set.size, s)]
    }

    // LRU of downscaled JPEGs: re-showing a picture must not re-download and
    // re-decode it.
    private val cache = object : LinkedHashMap<String, ByteArray>(CACHE, 0.75f, true) {
        // Runs after each insert and drops the least recently used entry once more than 6 are
        // held.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, ByteArray>?) = size > CACHE
    }

    /** Picture [i] capped to [maxW] px wide (height follows), as JPEG bytes. */
    fun image(context: Context, i: Int, maxW: Int): ByteArray? {
        // Same here, and a failed refresh leaves the list empty so pick returns null.
        if (list.isEmpty()) refresh(context)
        val url = pick(i) ?: return null
        // Limits the width to 320..2560 whatever the client asks for.
        val w = maxW.coerceIn(320, 2560)
        val key = "$w|$url"
        // An access-ordered map reorders on every get, so reads need the lock too. The width is
        // part of the key, so each size is cached separately.
        synchronized(cache) { cache[key]?.let { return it } }
        val raw = fetchBytes(url)
        val bmp = decode(raw, w) ?: return null
        val scaled = if (bmp.width > w) {
            // Long math keeps height x w from overflowing Int. 3000x2000 capped to 1000 wide gives
            // 666, never less than 1.
            val h = (bmp.height.toLong() * w / bmp.width).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bmp, w, h, true)
        } else {
            bmp
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        // Only recycle the scaled copy when it is a separate bitmap, so the source is not recycled
        // twice.
        if (scaled != bmp) scaled.recycle()
        bmp.recycle()
        val bytes = out.toByteArray()
        synchronized(cache) { cache[key] = bytes }
        return bytes
    }

    /** Downsample AT DECODE to no more than about twice [w] wide. */
    private fun decode(raw: ByteArray, w: Int): Bitmap? {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                val src = ImageDecoder.createSource(java.nio.ByteBuffer.wrap(raw))
                return ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    val sw = info.size.width
                    if (sw > w * 2) {
                        // Keeps the aspect ratio: w = 1280 and a 4000x3000 source decode at
                        // 2560x1920, which leaves the final scale-down room to smooth.
                        decoder.setTargetSize(
                            w * 2, (info.size.height.toLong() * (w * 2) / sw).toInt().coerceAtLeast(1))
                    }
                }
            } catch (_: Exception) {
                // decoder rejected it — fall through to the BitmapFactory path
            }
        }
        // Fallback: decode bounds, then pick the power-of-two sample that keeps ≥ w
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        var sample = 1
        // Halves while the result stays at least w wide: 4000 px with w = 1000 gives sample 4
        // (1000 px). If the bounds could not be read, outWidth is negative and sample stays 1.
        while (bounds.outWidth / (sample * 2) >= w) sample *= 2
        return BitmapFactory.decodeByteArray(
            raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private class Page(val url: URL, val type: String, val body: String)

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "myCarConnect")
        }

    private fun fetchText(url: String): Page {
        val c = open(url)
        try {
            // Non-2xx answers throw, and the code ends up in lastError.
            if (c.responseCode !in 200..299) throw IOException("HTTP " + c.responseCode)
            val body = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // c.url is the address after redirects, the base that relative links resolve against.
            return Page(c.url, c.contentType ?: "", body)
        } finally {
            c.disconnect()
        }
    }

    private fun fetchBytes(url: String): ByteArray {
        val c = open(url)
        try {
            if (c.responseCode !in 200..299) throw IOException("HTTP " + c.responseCode)
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    private const val EXTENSIONS = "jpe?g|jfif|png|webp|avif|heic|heif|gif|bmp"
}
