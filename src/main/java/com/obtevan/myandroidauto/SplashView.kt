/*
 * Draws a full-screen animated splash over a host layout: a radial background, drifting glow
 * spots, a car bitmap that slides in with speed lines behind it, a title and subtitle that fade
 * in, and a bar that fills over SHOW_MS. Each onDraw reads the time elapsed since the first frame,
 * works out every animation phase from it and then requests the next frame, so the only stored
 * timing state is startedAt and leavingAt. The fade-out begins when the timer reaches SHOW_MS or
 * when a touch calls leave(), and once FADE_MS has passed the view removes itself from its parent.
 * showOnce adds an instance only while the shared shown flag is still false.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.math.sin

class SplashView(context: Context, carRes: Int, private val subtitle: String) : View(context) {

    /**
     * A decode that throws, or returns null, leaves car null; layout then assumes a height of .38
     * times the width and skips drawing the bitmap.
     */
    private val car = try {
        BitmapFactory.decodeResource(resources, carRes)
    } catch (_: Throwable) {
        null
    }
    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val speedLines = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        letterSpacing = .02f
    }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = GOLD
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        letterSpacing = .45f
    }

    /**
     * This depends on the view size, so it is built in onSizeChanged; until then it is null and
     * the first rect is drawn with the paint's plain colour.
     */
    private var background: Shader? = null
    private val rect = RectF()
    /**
     * A value of 0 means "not yet set" for both timestamps; they are filled lazily in onDraw and
     * leave().
     */
    private var startedAt = 0L
    private var leavingAt = 0L

    init {
        isClickable = true
        // Returning true consumes every event, so the splash also blocks touches to views beneath
        // it; only ACTION_UP starts the exit.
        setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_UP) leave()
            true
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        background = RadialGradient(
            w / 2f,
            h * .42f,
            maxOf(w, h) * .75f,
            intArrayOf(0xFF0E4A44.toInt(), 0xFF082A2C.toInt(), 0xFF04090D.toInt()),
            floatArrayOf(0f, .45f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Only the first call records a time, so repeated taps do not restart the fade.
     */
    fun leave() {
        if (leavingAt == 0L) leavingAt = SystemClock.uptimeMillis()
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        if (startedAt == 0L) startedAt = now
        val t = (now - startedAt).toFloat()
        if (leavingAt == 0L && t >= SHOW_MS) leavingAt = now
        // For example, 225 ms after leavingAt, out = 0.5 and ease gives 0.875, so alpha is 0.125.
        val out = if (leavingAt == 0L) 0f else ((now - leavingAt) / FADE_MS.toFloat()).coerceIn(0f, 1f)
        if (out >= 1f) {
            (parent as? ViewGroup)?.removeView(this)
            return
        }
        alpha = 1f - ease(out)

        val w = width.toFloat()
        val h = height.toFloat()
        val s = minOf(w, h)
        paint.shader = background
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null
        val sec = t / 1000f
        // Each glow wanders around a fixed anchor, with sine offsets of a few percent of the view
        // at different speeds and phases, so the three never move in step.
        light(canvas, w * (.22f + .06f * sin(sec * .9f)), h * (.28f + .05f * sin(sec * .7f + 1f)), s * .55f, 0x3300E5A0)
        light(canvas, w * (.80f + .05f * sin(sec * .8f + 2f)), h * (.70f + .06f * sin(sec * .6f)), s * .60f, 0x2A1DE9B6)
        light(canvas, w * (.65f + .07f * sin(sec * .5f + 4f)), h * (.18f + .04f * sin(sec * .9f + 3f)), s * .40f, 0x1FFFC857)

        val cx = w / 2f
        val portrait = h > w
        val carW = if (portrait) w * .90f else minOf(w * .62f, s * 1.25f)
        // The car's height follows the bitmap's aspect ratio, so it is never stretched.
        val carH = if (car != null) carW * car.height / car.width else carW * .38f
        val cy = h * .42f
        val slide = ease((t / 900f).coerceIn(0f, 1f))
        // At t = 0 the car sits 12% (portrait) or 75% (landscape) of the width to the left of
        // centre, and it reaches centre at t = 900 ms.
        val carX = cx - carW / 2f - (1f - slide) * (if (portrait) w * .12f else w * .75f)
        val carY = cy - carH / 2f

        // The glow under the car grows from alpha 0 to 90 as the car slides in.
        light(canvas, cx, carY + carH * .93f, carW * .55f, Color.argb((90 * slide).toInt(), 0x00, 0xE5, 0xA0))

        speedLines.strokeCap = Paint.Cap.ROUND
        for (i in 0..6) {
            val y = carY + carH * (.18f + i * .11f)
            val speed = .35f + (1f - slide) * .65f
            // p is each line's phase in [0, 1); the i * .37 offset staggers them, and the speed
            // falls from 1 to .35 as slide completes.
            val p = ((t * speed / 900f) + i * .37f) % 1f
            val len = carW * (.25f + (i % 3) * .12f)
            // Each line travels left from 8% into the car to 62% behind it, and fades as p nears
            // 1; the alpha also ramps in over the first 300 ms.
            val front = carX + carW * .08f - p * carW * .70f
            speedLines.strokeWidth = (2f + (i % 2)) * dp
            // Every third line (i % 3 == 2) is gold and the others are mint.
            speedLines.color = Color.argb(
                (160 * (1f - p) * minOf(1f, t / 300f)).toInt(),
                if (i % 3 == 2) 0xFF else 0x80,
                if (i % 3 == 2) 0xC8 else 0xFF,
                if (i % 3 == 2) 0x57 else 0xD8
            )
            canvas.drawLine(front - len, y, front, y, speedLines)
        }

        car?.let {
            rect.set(carX, carY, carX + carW, carY + carH)
            // In portrait the car moves only a little, so it also fades in with slide.
            if (portrait) paint.alpha = (255 * slide).toInt()
            canvas.drawBitmap(it, null, rect, paint)
            paint.alpha = 255
        }

        // The title starts at 450 ms and is fully in by 1150 ms, rising from 30 dp below its
        // resting line.
        val nameIn = ease(((t - 450f) / 700f).coerceIn(0f, 1f))
        title.textSize = s * if (portrait) .110f else .085f
        title.alpha = (255 * nameIn).toInt()
        val nameY = carY + carH + title.textSize * 1.25f + (1f - nameIn) * 30f * dp
        title.shader = LinearGradient(
            cx - s * .30f, 0f, cx + s * .30f, 0f, Color.WHITE, 0xFFB9F6CA.toInt(), Shader.TileMode.CLAMP
        )
        canvas.drawText(NAME, cx, nameY, title)

        // The subtitle follows the same curve, starting 300 ms after the title.
        val subIn = ease(((t - 750f) / 700f).coerceIn(0f, 1f))
        sub.textSize = s * if (portrait) .048f else .038f
        sub.alpha = (255 * subIn).toInt()
        canvas.drawText(
            subtitle.uppercase(),
            cx + sub.textSize * .22f,
            nameY + sub.textSize * 2.1f + (1f - subIn) * 20f * dp,
            sub
        )

        val barW = s * (if (portrait) .60f else .42f)
        val barY = if (portrait) h * .86f else h - s * .09f
        // At t = 1300, fill = 0.5 and ease(0.5) = 0.875, so the bar is 87.5% full.
        val fill = (t / SHOW_MS).coerceIn(0f, 1f)
        paint.color = 0x22FFFFFF
        rect.set(cx - barW / 2f, barY, cx + barW / 2f, barY + 3f * dp)
        canvas.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        // Opaque again, as the shader takes its alpha from the paint and the track left it faint.
        paint.alpha = 255
        paint.shader = LinearGradient(cx - barW / 2f, 0f, cx + barW / 2f, 0f, 0xFF00E5A0.toInt(), GOLD, Shader.TileMode.CLAMP)
        rect.right = cx - barW / 2f + barW * ease(fill)
        canvas.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        paint.shader = null
        paint.color = Color.WHITE

        postInvalidateOnAnimation()
    }

    private fun light(canvas: Canvas, x: Float, y: Float, r: Float, color: Int) {
        // RadialGradient rejects a radius of zero or less, and a fully transparent colour would
        // draw nothing.
        if (r <= 0f || Color.alpha(color) == 0) return
        // The gradient fades to the same RGB at zero alpha, so each glow has a soft edge.
        paint.shader = RadialGradient(x, y, r, color, color and 0x00FFFFFF, Shader.TileMode.CLAMP)
        canvas.drawCircle(x, y, r, paint)
        paint.shader = null
    }

    /**
     * Cubic ease-out maps 0 to 0 and 1 to 1, and 0.5 to 0.875, so motion starts fast and settles
     * slowly.
     */
    private fun ease(x: Float) = 1f - (1f - x) * (1f - x) * (1f - x)

    companion object {
        const val NAME = "myCarConnect"
        const val SHOW_MS = 2600f
        const val FADE_MS = 450L
        private const val GOLD = 0xFFFFC857.toInt()

        @Volatile
        var shown = false

        // The flag is set before the view is added, so later calls do nothing until shown is set
        // back to false; the -1, -1 params make it fill root.
        fun showOnce(root: ViewGroup, carRes: Int, subtitle: String) {
            if (shown) return
            shown = true
            root.addView(SplashView(root.context, carRes, subtitle), ViewGroup.LayoutParams(-1, -1))
        }
    }
}
