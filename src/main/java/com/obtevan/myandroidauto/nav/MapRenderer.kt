/*
 * Keeps a view of the world as a centre and a zoom, and turns every LatLng into pixels of a web
 * Mercator world image that is tilePx × 2^zoom wide. fit, panBy and zoomAt change centre and zoom
 * in those world pixels, using the width and height the last draw stored. draw puts tiles first,
 * then alternatives, route legs, destination and car on top. tile returns only what is already in
 * memory and queues the fetch of anything else; a later draw, prompted by changed, shows it.
 */
package com.obtevan.myandroidauto.nav

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.util.LruCache
import com.obtevan.myandroidauto.Http
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * Draws an OpenStreetMap raster map (web Mercator tiles) with the route, alternatives, destination
 * and car marker on any Canvas, so the phone's TileMapView and the car screen share it. Tiles come
 * through Http's stub.base rebasing, are kept in memory and fetched on two background threads;
 * [changed] is called when one arrives so the host redraws.
 */
class MapRenderer(private val density: Float = 1f, private val changed: () -> Unit = {}) {

    // The geographic spot drawn at the middle of the view; panBy, zoomAt and fit move it, and the
    // host may set it.
    var center = LatLng(0.0, 0.0)
    // Always kept within 2..19, so setting 25 gives 19.
    var zoom = 2
        set(v) { field = v.coerceIn(MIN_ZOOM, MAX_ZOOM) }
    var location: LatLng? = null
    var bearing: Float? = null
    var destination: LatLng? = null
    var route: List<LatLng>? = null
    /** Indices into [route] where a new leg starts; the legs are drawn apart. */
    var routeParts: List<Int> = emptyList()
    var alternatives: List<List<LatLng>> = emptyList()
    var night = false

    /** The size last drawn at (or given by the host view), in pixels. */
    var width = 0
    var height = 0

    // One tile's size on screen, so at density 2 a tile covers 512 px; every world coordinate
    // scales with it.
    private val tilePx = 256f * density
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f * density; textAlign = Paint.Align.RIGHT }

    /** Centres the map on [points] at the closest zoom that shows them all; no points, no change. */
    fun fit(points: List<LatLng>) {
        // Works at zoom 0, where scale is how many times the points' spread fits the padded view;
        // each zoom level doubles the size, so floor(log2(scale)) is the deepest zoom that still
        // fits.
        if (points.isEmpty()) return
        val xs = points.map { worldX(it.lon, 0) }; val ys = points.map { worldY(it.lat, 0) }
        val pad = 32f * density
        // Before the first draw width and height are 0; the one-tile floor keeps the usable area
        // positive.
        val w = max(width.toFloat(), tilePx) - 2 * pad; val h = max(height.toFloat(), tilePx) - 2 * pad
        val dx = xs.max() - xs.min(); val dy = ys.max() - ys.min()
        val scale = min(if (dx > 0) w / dx else Double.MAX_VALUE, if (dy > 0) h / dy else Double.MAX_VALUE)
        // Example: a spread of 10 world px at zoom 0 into 736 px gives scale 73.6, log2 6.2, zoom
        // 6. A single point, or points all at one spot, has no spread and gets FIT_MAX_ZOOM.
        zoom = if (scale == Double.MAX_VALUE) FIT_MAX_ZOOM else min(FIT_MAX_ZOOM, floor(log2(scale)).toInt())
        center = LatLng(latOf((ys.max() + ys.min()) / 2, 0), lonOf((xs.max() + xs.min()) / 2, 0))
    }

    /** Moves the map with a drag of ([dx], [dy]) pixels. */
    fun panBy(dx: Float, dy: Float) {
        // The content follows the finger, so a drag to the right moves the centre west by the same
        // number of pixels.
        center = LatLng(latOf(worldY(center.lat, zoom) - dy, zoom), lonOf(worldX(center.lon, zoom) - dx, zoom))
    }

    /** Zooms by [step] levels keeping the spot under view pixel ([x], [y]) in place. */
    fun zoomAt(step: Int, x: Float, y: Float) {
        val z = (zoom + step).coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (z == zoom) return
        val f = Math.pow(2.0, (z - zoom).toDouble())
        val ox = x - width / 2.0; val oy = y - height / 2.0
        // The spot under (x, y) is at centre + offset in old world pixels and at f times that
        // after the zoom; taking the offset back off gives the new centre. Zooming in by 1 with
        // the finger 100 px right of centre puts the new centre 100 px right of the doubled old
        // one.
        val cx = (worldX(center.lon, zoom) + ox) * f - ox; val cy = (worldY(center.lat, zoom) + oy) * f - oy
        zoom = z
        center = LatLng(latOf(cy, z), lonOf(cx, z))
    }

    fun draw(canvas: Canvas, width: Int, height: Int) {
        this.width = width; this.height = height
        // zoom is read once so tiles and overlays use the same scale.
        val z = zoom
        val left = worldX(center.lon, z) - width / 2.0; val top = worldY(center.lat, z) - height / 2.0
        canvas.drawColor(if (night) NIGHT_LAND else LAND)
        tilePaint.colorFilter = if (night) NIGHT_FILTER else null
        val n = 1 shl z
        // Rows stop at the poles (0..n-1), but columns are not clamped, so the map repeats east
        // and west.
        for (ty in max(0, floor(top / tilePx).toInt())..min(n - 1, floor((top + height) / tilePx).toInt())) {
            for (tx in floor(left / tilePx).toInt()..floor((left + width) / tilePx).toInt()) {
                // floorMod wraps a column: with n = 4, column -1 fetches tile 3. A tile not yet
                // loaded leaves the land colour showing.
                val bmp = tile(z, Math.floorMod(tx, n), ty) ?: continue
                val x = (tx * tilePx - left).toFloat(); val y = (ty * tilePx - top).toFloat()
                canvas.drawBitmap(bmp, null, RectF(x, y, x + tilePx, y + tilePx), tilePaint)
            }
        }
        fun px(p: LatLng) = (worldX(p.lon, z) - left).toFloat()
        fun py(p: LatLng) = (worldY(p.lat, z) - top).toFloat()
        fun stroke(points: List<LatLng>, color: Int, widthDp: Float) {
            if (points.size < 2) return
            val path = Path()
            points.forEachIndexed { i, p -> if (i == 0) path.moveTo(px(p), py(p)) else path.lineTo(px(p), py(p)) }
            line.color = color; line.strokeWidth = widthDp * density
            canvas.drawPath(path, line)
        }
        for (alt in alternatives) stroke(alt, if (night) 0xFF5A6472.toInt() else 0xFF9AA7B8.toInt(), 5f)
        route?.let { r ->
            val cuts = (listOf(0) + routeParts.filter { it in 1 until r.size } + r.size).distinct()
            for (k in 0 until cuts.size - 1) {
                val leg = r.subList(cuts[k], cuts[k + 1])
                // The wider dark stroke under the 5 dp one gives the route an outline.
                stroke(leg, 0xFF0B4FB0.toInt(), 8f)
                stroke(leg, if (night) 0xFF4C9AFF.toInt() else 0xFF1A73E8.toInt(), 5f)
            }
        }
        destination?.let { dot(canvas, px(it), py(it), 0xFFD93025.toInt()) }
        location?.let { at ->
            val b = bearing
            if (b == null) dot(canvas, px(at), py(at), 0xFF1A73E8.toInt())
            else {
                val s = 9f * density
                // The arrow points up the screen, to negative y; canvas.rotate turns it clockwise
                // by the bearing, as a compass does.
                val arrow = Path().apply { moveTo(0f, -1.6f * s); lineTo(s, s); lineTo(0f, 0.4f * s); lineTo(-s, s); close() }
                // save and restore undo the translate and rotate before the attribution text is
                // drawn.
                canvas.save()
                canvas.translate(px(at), py(at)); canvas.rotate(b)
                fill.color = 0xFF1A73E8.toInt(); canvas.drawPath(arrow, fill)
                line.color = 0xFFFFFFFF.toInt(); line.strokeWidth = 2f * density; canvas.drawPath(arrow, line)
                canvas.restore()
            }
        }
        text.color = if (night) 0xFFB0B6BE.toInt() else 0xFF404040.toInt()
        canvas.drawText("© OpenStreetMap contributors", width - 4f * density, height - 4f * density, text)
    }

    private fun dot(canvas: Canvas, x: Float, y: Float, color: Int) {
        // A white disc under a smaller coloured one leaves a 2.5 dp white ring.
        fill.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(x, y, 9f * density, fill)
        fill.color = color; canvas.drawCircle(x, y, 6.5f * density, fill)
    }

    /** The tile if it is in memory; otherwise its fetch is queued and null returned. */
    private fun tile(z: Int, x: Int, y: Int): Bitmap? {
        // The rebased URL is the key for the cache, pending and failedAt.
        val url = Http.real("https://tile.openstreetmap.org/$z/$x/$y.png")
        cache.get(url)?.let { return it }
        val failed = failedAt[url]
        // After a failed fetch the tile is not asked for again for RETRY_MS, 30 s.
        if (failed != null && SystemClock.elapsedRealtime() - failed < RETRY_MS) return null
        // add is false when the URL is already queued, so each tile is fetched once at a time.
        if (!pending.add(url)) return null
        pool.execute {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 20_000
                c.setRequestProperty("User-Agent", Http.AGENT)
                val bmp = try { c.inputStream.use { BitmapFactory.decodeStream(it) } } finally { c.disconnect() }
                // changed runs on a tile thread, so the host must move its redraw to its own
                // thread.
                if (bmp != null) { cache.put(url, bmp); failedAt.remove(url); changed() }
                else failedAt[url] = SystemClock.elapsedRealtime()
            } catch (_: Exception) {
                failedAt[url] = SystemClock.elapsedRealtime()
            } finally {
                pending.remove(url)
            }
        }
        return null
    }

    // At zoom 0, longitude 0 falls at tilePx / 2, which is 128 px at density 1.
    private fun worldX(lon: Double, z: Int) = (lon + 180) / 360 * tilePx * (1 shl z)
    private fun worldY(lat: Double, z: Int): Double {
        // The clamp keeps tan and 1/cos finite and keeps the world square near the poles.
        val r = Math.toRadians(lat.coerceIn(-85.05, 85.05))
        return (1 - ln(tan(r) + 1 / Math.cos(r)) / PI) / 2 * tilePx * (1 shl z)
    }
    private fun lonOf(x: Double, z: Int) = x / (tilePx * (1 shl z)) * 360 - 180
    // The inverse of worldY, so latOf(worldY(lat, z), z) gives lat back within the clamp.
    private fun latOf(y: Double, z: Int) =
        Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / (tilePx * (1 shl z))))) - PI / 2)

    companion object {
        private const val MIN_ZOOM = 2
        private const val MAX_ZOOM = 19
        private const val FIT_MAX_ZOOM = 17
        private const val RETRY_MS = 30_000L
        private const val LAND = 0xFFF2EFE9.toInt()
        private const val NIGHT_LAND = 0xFF2B2F36.toInt()
        private val NIGHT_FILTER = ColorMatrixColorFilter(ColorMatrix().apply { setScale(0.3f, 0.32f, 0.38f, 1f) })

        // Shared by every renderer: the phone and the car show the same area. OpenStreetMap's
        // tile policy allows at most two download threads.
        private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
            // Counted in bytes against the 24 MiB budget: a 256×256 ARGB_8888 tile counts 262,144
            // bytes, so about 96 fit.
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
        private val pending = ConcurrentHashMap.newKeySet<String>()
        private val failedAt = ConcurrentHashMap<String, Long>()
        // Daemon threads do not keep the process alive.
        private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "tiles").apply { isDaemon = true } }
    }
}
