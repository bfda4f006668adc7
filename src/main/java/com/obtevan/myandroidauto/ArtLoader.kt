package com.obtevan.myandroidauto

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashSet
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Album-art loader for tiles and rows, bounded so artwork cannot exhaust the heap.
 *
 * An LRU cache holds up to Tuning.artCacheSize bitmaps; a failed fetch is remembered so it isn't
 * retried every bind; decodes are sampled down to about Tuning.artMaxPx. Fetches go through 2
 * worker threads.
 */
object ArtLoader {
    private val cache = LruCache<String, Bitmap>(Tuning.artCacheSize)
    private val missing = HashSet<String>()
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /** How many art bitmaps the cache currently holds. */
    val held: Int get() = cache.size()

    fun trim() = cache.evictAll()

    fun load(view: ImageView, url: String?, fallback: Int) {
        // The tag records the newest URL for this view. A recycled view's older fetch is dropped
        // at the final check.
        view.tag = url
        if (url.isNullOrEmpty() || synchronized(missing) { url in missing }) {
            view.setImageResource(fallback); return
        }
        cache.get(url)?.let { view.setImageBitmap(it); return }
        view.setImageResource(fallback)  // reused view — never show the old track's art
        pool.execute {
            val bmp = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 3000    // short timeouts so a stalled server doesn't
                conn.readTimeout = 10000      // hold one of the 2 workers for long
                try {
                    // Non-2xx answers give null and are remembered as missing.
                    if (conn.responseCode in 200..299) {
                        val bytes = conn.inputStream.use { it.readBytes() }
                        // decode bounds first, then sample down to ~artMaxPx
                        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // With inJustDecodeBounds only outWidth/outHeight are filled and no pixels
                        // are allocated.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                        var sample = 1
                        // Doubles while the halved size stays at or above artMaxPx. For a 2000px
                        // source with artMaxPx 300, 1000 and 500 pass and 250 does not, so sample
                        // 4 decodes to 500px.
                        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= Tuning.artMaxPx) sample *= 2
                        val real = BitmapFactory.Options().apply {
                            inSampleSize = sample; inPreferredConfig = Tuning.bitmapConfig
                        }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real)
                    } else null
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) { null }
            // Cache, missing set and view are updated on the main thread. Any failure, timeouts
            // included, marks the URL missing so it is not fetched again.
            main.post {
                if (bmp == null) synchronized(missing) { missing.add(url) } else cache.put(url, bmp)
                if (view.tag == url && bmp != null) view.setImageBitmap(bmp)
            }
        }
    }
}
