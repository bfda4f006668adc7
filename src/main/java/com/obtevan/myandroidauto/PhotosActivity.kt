package com.obtevan.myandroidauto

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.PhotoSource

/**
 * Fullscreen photo slideshow — no toolbar. Tap the ✕ (auto-hides)
 * to return. Two-layer crossfade.
 */
class PhotosActivity : Activity() {

    /**
     * Main-looper handler: the download thread hands results back through it, so UI changes and
     * re-posts run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var splash: ImageView      // startup splash image
    private lateinit var views: Array<ImageView>
    private lateinit var message: TextView
    private var index = -1
    private var front = 0
    private var loading = false   // a download is in flight; next() no-ops until done
    private var running = false   // set by onStart; stops the loop when backgrounded
    private lateinit var close: TextView     // ✕ close button
    private val hideClose = Runnable {
        close.animate().alpha(0f).setDuration(400).start()
    }
    private val advance = Runnable { next() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        index = intent.getIntExtra(EXTRA_START, 0) - 1 // next() pre-increments
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val dp = resources.displayMetrics.density
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        splash = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.splash_car)
        }.also { root.addView(it, fillParent()) }
        views = Array(2) {
            ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                alpha = 0f
            }.also { root.addView(it, fillParent()) }
        }
        message = TextView(this).apply {
            setTextColor(0xFF8E9AA3.toInt())
            textSize = 18f
            gravity = Gravity.CENTER
            setShadowLayer(6f, 0f, 0f, Color.BLACK)
        }.also { root.addView(it, fillParent()) }
        close = TextView(this).apply {
            text = "✕"
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x661A1F26)
                setStroke((1 * dp).toInt(), 0x66FFFFFF)
            }
            setOnClickListener { finish() }
        }.also {
            root.addView(it, FrameLayout.LayoutParams((48 * dp).toInt(), (48 * dp).toInt(),
                Gravity.TOP or Gravity.END).apply {
                topMargin = (36 * dp).toInt()
                rightMargin = (16 * dp).toInt()
            })
        }
        root.setOnClickListener { showClose() }
        setContentView(root)
        showClose()
    }

    // Show the ✕ and auto-hide it after a few seconds, so it never stays on
    // top of the slideshow but is still one tap away.
    private fun showClose() {
        // Cancel any running fade so alpha 1 sticks. Dropping the pending hide restarts the 4 s
        // timer instead of stacking timers.
        close.animate().cancel()
        close.alpha = 1f
        handler.removeCallbacks(hideClose)
        handler.postDelayed(hideClose, 4000)
    }

    override fun onStart() {
        super.onStart()
        running = true
        // onStop removed the pending advance, so coming back restarts the loop from here.
        next()  // kick immediately
    }

    override fun onStop() {
        running = false
        handler.removeCallbacks(advance)
        super.onStop()
    }

    /**
     * -1 is MATCH_PARENT in both directions, so each layer fills the root.
     */
    private fun fillParent() = FrameLayout.LayoutParams(-1, -1)

    private fun next() {
        // Clearing first means a direct call never leaves a second advance queued.
        handler.removeCallbacks(advance)
        if (!running || loading) return
        if (PhotoSource.address(this).isEmpty()) {
            message.text = getString(R.string.photos_none); return
        }
        // index is only updated on the main thread after the fetch. It moves past a failed photo
        // too, so one bad image doesn't block the loop.
        val want = index + 1
        // Use the longer screen side so one size works in either orientation.
        val w = maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        loading = true
        // Download + decode off the main thread.
        Thread {
            val bmp = try {
                PhotoSource.image(this, want, w)?.let {
                    BitmapFactory.decodeByteArray(it, 0, it.size)
                }
            } catch (e: Throwable) { null }
            handler.post {
                loading = false
                // loading is reset before this check so next() from a later onStart can fetch
                // again.
                if (!running) return@post  // left the screen; don't touch UI or re-post
                index = want
                if (bmp != null) {
                    message.visibility = View.GONE
                    // Fade out the splash the first time a photo shows.
                    if (splash.visibility == View.VISIBLE) {
                        splash.animate().alpha(0f).setDuration(600)
                            .withEndAction { splash.visibility = View.GONE; splash.setImageDrawable(null) }.start()
                    }
                    show(bmp)
                    // The interval has a floor of 2 s; for example, intervalS 0 gives 2000 ms.
                    handler.postDelayed(advance, maxOf(PhotoSource.intervalS(this), 2) * 1000L)
                } else {
                    // The message appears only after several attempts and only while both layers
                    // are still blank.
                    if (index > 3 && views.all { it.alpha == 0f })  // nothing loaded yet → say so
                        message.text = getString(R.string.photos_none)
                    handler.postDelayed(advance, 2000) // retry next momentarily
                }
            }
        }.start()
    }

    // Crossfade to [bmp] on the back layer with a random zoom or slide;
    // the old layer is cleared once the animation ends.
    private fun show(bmp: Bitmap) {
        // front is the visible layer. The new photo goes on the other one.
        val back = views[1 - front]
        val gone = views[front]
        back.animate().cancel()
        back.setImageBitmap(bmp)

        // Before layout, width and height are 0. Falling back to the display size keeps slide-in
        // offsets off-screen.
        val w = back.width.toFloat().takeIf { it > 0 } ?: resources.displayMetrics.widthPixels.toFloat()
        val h = back.height.toFloat().takeIf { it > 0 } ?: resources.displayMetrics.heightPixels.toFloat()
        // start state: transparent + randomly transformed
        back.alpha = 0f
        back.scaleX = 1f; back.scaleY = 1f
        back.translationX = 0f; back.translationY = 0f
        // Case 0 is a plain fade, cases 1–2 zoom while fading, and cases 3–6 slide in fully opaque
        // from an edge.
        when ((0 until 7).random()) {
            1 -> { back.scaleX = 0.7f; back.scaleY = 0.7f }
            2 -> { back.scaleX = 1.3f; back.scaleY = 1.3f }
            3 -> { back.translationX = w; back.alpha = 1f }
            4 -> { back.translationX = -w; back.alpha = 1f }
            5 -> { back.translationY = h; back.alpha = 1f }
            6 -> { back.translationY = -h; back.alpha = 1f }
        }
        back.bringToFront()
        close.bringToFront()  // the ✕ always stays on top of the slideshow
        // animate it in to the centred, full-size state; then clear the old layer
        back.animate().alpha(1f).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
            .setDuration(700).setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // release the old layer's bitmap
                gone.alpha = 0f
                gone.setImageDrawable(null)
            }.start()
        // Flip now rather than in the end action, so a quick next call targets the other layer.
        front = 1 - front
    }

    companion object { const val EXTRA_START = "start" }
}
