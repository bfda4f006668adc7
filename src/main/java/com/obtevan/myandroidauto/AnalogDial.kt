package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Analog dial for the road speed and engine speed tiles: a wide track arc, the filled portion
 * coloured by the accent (red past the redline, taken from the given limit or else the scale's
 * default), tick labels, a large value, a redline band, and a time-based glide of the needle.
 * Four face styles are available. Driven through [show]; redrawn only when the input changes
 * or while the needle is still moving.
 */
class AnalogDial(context: Context, id: String, private val label: String, private val unit: String,
                 private val hud: Boolean) : View(context) {

    private class Scale(val max: Int, val minor: Int, val major: Int, val sparse: Int, val divide: Int, val redline: Int)

    /**
     * RPM labels show thousands: 0, 2, 4, 6, 8. Speed labels step by 40 up to 160.
     */
    private val scale = if (id == RPM) Scale(8000, 500, 1000, 2000, 1000, 6000)
                        else Scale(160, 10, 20, 40, 1, 0)

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val heavy = Typeface.create("sans-serif-black", Typeface.NORMAL)
    private val rect = RectF()
    private val needlePath = Path()

    private var target: Double? = null
    private var limit = 0
    private var needle = 0f
    /**
     * Zero means the needle is at rest, and the next frame takes the fixed first step.
     */
    private var drawnAt = 0L
    /**
     * -1 means no colour was chosen, and the accent is used.
     */
    private var colour = -1
    private var style = RING

    /**
     * A limit of zero or less falls back to the scale's own redline. The speed scale's redline is
     * 0, so speed shows red only when a positive limit is passed in.
     */
    private fun redline() = scale.redline.takeIf { limit <= 0 } ?: limit
    private fun arc(c: Canvas, cx: Float, cy: Float, r: Float, a0: Float, a1: Float, col: Int, w: Float) {
        // Empty or reversed spans draw nothing, so a needle at 0 leaves no fill.
        if (a1 <= a0) return
        rect.set(cx - r, cy - r, cx + r, cy + r)
        line.color = col
        line.strokeWidth = w
        c.drawArc(rect, a0, a1 - a0, false, line)
    }

    /**
     * Canvas angles run clockwise from 3 o'clock, and the value is clamped to 0..max. RPM 4000
     * gives 150 + 0.5 × 240 = 270, which is straight up.
     */
    private fun angle(v: Float, a0: Float = START, a1: Float = a0 + SWEEP) =
        a0 + (v.coerceIn(0f, scale.max.toFloat()) / scale.max) * (a1 - a0)
    /**
     * Red is drawn only for a redline strictly inside the scale. For speed, a limit of 160 or more
     * shows no red.
     */
    private fun hasRed() = redline() in 1 until scale.max
    private fun x(cx: Float, r: Float, a: Float) = cx + r * cos(Math.toRadians(a.toDouble())).toFloat()
    private fun y(cy: Float, r: Float, a: Float) = cy + r * sin(Math.toRadians(a.toDouble())).toFloat()

    private fun words(c: Canvas, s: String, x: Float, y: Float, size: Float, col: Int,
                      face: Typeface = Typeface.DEFAULT_BOLD) {
        text.typeface = face
        text.textSize = size
        text.color = col
        c.drawText(s, x, y, text)
    }

    // The value shrinks (never grows past [size]) so long reads fit within [width].
    private fun figure(c: Canvas, s: String, x: Float, y: Float, size: Float, width: Float, col: Int) {
        text.typeface = heavy
        text.textSize = size
        val m = text.measureText(s)
        val fit = if (m > width) size * width / m else size
        words(c, s, x, y, fit, col, heavy)
    }

    // Fills from the start angle up to the read, tinting only the part past the redline red.
    private fun fillTo(c: Canvas, cx: Float, cy: Float, r: Float, w: Float, col: Int,
        a0: Float = START, a1: Float = a0 + SWEEP) {
        val end = angle(needle, a0, a1)
        val redAngle = if (hasRed()) angle(redline().toFloat(), a0, a1) else a1
        arc(c, cx, cy, r, a0, min(end, redAngle), col, w)
        if (end > redAngle) arc(c, cx, cy, r, redAngle, end, RED, w)
    }

    fun show(value: Double?, colour: Int, limit: Int, style: String = RING) {
        // An unknown style name falls back to RING.
        val next = style.takeIf { s -> STYLES.any { it.first == s } } ?: RING
        // Unchanged input requests no redraw. A glide already running keeps itself going from
        // onDraw.
        if (value == target && colour == this.colour && limit == this.limit && next == this.style) return
        target = value; this.colour = colour; this.limit = limit; this.style = next
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // A zero-size view draws nothing and leaves the glide state untouched.
        if (w <= 0 || h <= 0) return
        // Time-based glide: ease by the share of GLIDE_MS elapsed since the last frame, so the
        // needle settles in about the same wall time whatever the frame rate. The first frame
        // after rest (no drawnAt) moves a fixed tenth of the gap.
        val now = SystemClock.uptimeMillis()
        // The elapsed time is divided as a float. A 16 ms frame moves 16/300 ≈ 0.053 of the
        // remaining gap.
        val step = if (drawnAt == 0L) 0.1f else ((now - drawnAt) / GLIDE_MS).coerceIn(0f, 1f)
        drawnAt = now
        val v = target
        // A missing read glides the needle back to 0.
        val goal = ((v ?: 0.0).toFloat()).coerceIn(0f, scale.max.toFloat())
        needle += (goal - needle) * step
        // This tests the raw read, not the gliding needle, so the dial turns red as soon as the
        // read reaches the redline.
        val over = v != null && hasRed() && v >= redline()
        val state = when { v == null -> STALE; over -> RED; colour != -1 -> colour; else -> ACCENT }
        val text = v?.let {
            "${if (scale.max > 1000) Math.round(it / 10) * 10 else Math.round(it)}"
        } ?: "--"
        // Title size: 6% of the smaller side, but never below 10dp.
        val tb = (min(w, h) * 0.06f).coerceAtLeast(resources.displayMetrics.density * 10f)
        val title = label.uppercase()
        when (style) {
            BLOCKS -> blocksDial(c, w, h, tb, title, text, state)
            NEEDLE -> needleDial(c, w, h, tb, title, text, state)
            GIANT -> giantDial(c, w, h, tb, title, text, state)
            else -> ringDial(c, w, h, tb, title, text, state)
        }

        // Keep gliding while the needle chases the read; rest (no idle frames) once close.
        if (abs(goal - needle) > scale.max / 3000f) postInvalidateOnAnimation()
        else { needle = goal; drawnAt = 0L }
    }

    /** Bold open ring — the classic glass-cockpit sweep. */
    private fun ringDial(c: Canvas, w: Float, h: Float, tb: Float, title: String, text: String,
                         state: Int) {
        // The height budget is a 1.5-title band plus 1.74 radii for the face. For 400×400 with tb
        // = 24: min(188, 364 / 1.74 ≈ 209) gives r = 188.
        val r = min(w / 2f * 0.94f, (h - tb * 1.50f) / 1.74f)
        // Centres the title and face vertically in the space left over.
        val top = (h - (tb * 1.45f + r * 1.74f)) / 2f
        val cx = w / 2f; val cy = top + tb * 1.45f + r
        // The arc path is inset by half the stroke so its outer edge sits on r.
        val arcStroke = r * 0.17f; val arc = r - arcStroke / 2f

        words(c, title, cx, top + tb, tb, Color.WHITE)
        arc(c, cx, cy, arc, START, START + SWEEP, TRACK, arcStroke)
        if (hasRed()) arc(c, cx, cy, arc, angle(redline().toFloat()), START + SWEEP, RED_TRACK, arcStroke)
        fillTo(c, cx, cy, arc, arcStroke, state)

        for (v in 0..scale.max step scale.sparse) {
            val a = angle(v.toFloat())
            words(c, "${v / scale.divide}", x(cx, r * 0.7f, a), y(cy, r * 0.7f, a) + r * 0.05f,
                r * 0.13f, if (hasRed() && v >= redline()) RED else Color.WHITE)
        }
        // Cap the figure to the ring so a 5-digit value never spills past the bezel.
        figure(c, text, cx, cy + r * 0.22f, r * 0.66f, r * 1.02f, state)
        words(c, unit, cx, cy + r * 0.66f, r * 0.17f, Color.WHITE)
    }

    /** "Sport Needle" — full 240° dial, tall counter-weighted needle hub. */
    private fun needleDial(c: Canvas, w: Float, h: Float, tb: Float, title: String, text: String,
                           state: Int) {
        val r = min(w / 2f * 0.96f, (h - tb * 1.50f) / 1.74f)
        val top = (h - (tb * 1.45f + r * 1.74f)) / 2f
        val cx = w / 2f; val cy = top + tb * 1.45f + r

        words(c, title, cx, top + tb, tb, Color.WHITE)
        // Redline wedge on the rim.
        if (hasRed()) arc(c, cx, cy, r * 0.97f, angle(redline().toFloat()), START + SWEEP, RED, r * 0.06f)
        for (v in 0..scale.max step scale.minor) {
            val a = angle(v.toFloat())
            // Major ticks fall every 1000 RPM or 20 speed units, and minor ticks every 500 or 10.
            val big = v % scale.major == 0
            val col = if (hasRed() && v >= redline()) RED else Color.WHITE
            val ro = r * (if (big) 0.79f else 0.86f)
            line.color = col
            line.strokeWidth = r * (if (big) 0.04f else 0.018f)
            c.drawLine(x(cx, r * 0.93f, a), y(cy, r * 0.93f, a), x(cx, ro, a), y(cy, ro, a), line)
            if (big) words(c, "${v / scale.divide}", x(cx, r * 0.64f, a), y(cy, r * 0.64f, a) + r * 0.055f,
                r * 0.155f, col)
        }

        // Counter-weighted needle: a thin triangle from the tip back past the hub.
        val da = angle(needle)
        // This is perpendicular to the needle and sets the half-width of the needle's base.
        val pr = Math.toRadians(da.toDouble() + 90)
        val px = cos(pr).toFloat() * (r * 0.035f)
        val py = sin(pr).toFloat() * (r * 0.035f)
        needlePath.reset()
        needlePath.moveTo(x(cx, r * 0.86f, da), y(cy, r * 0.86f, da))
        // A negative radius puts the base 0.10r behind the hub, on the side opposite the tip.
        needlePath.lineTo(x(cx, -r * 0.10f, da) + px, y(cy, -r * 0.10f, da) + py)
        needlePath.lineTo(x(cx, -r * 0.10f, da) - px, y(cy, -r * 0.10f, da) - py)
        needlePath.close()
        fill.color = state
        c.drawPath(needlePath, fill)
        fill.color = Color.WHITE
        c.drawCircle(cx, cy, r * 0.07f, fill)

        figure(c, text, cx, cy + r * 0.54f, r * 0.40f, r * 0.72f, state)
        words(c, unit, cx, cy + r * 0.71f, r * 0.14f, Color.WHITE)
    }

    /** "LED Blocks" — 32 segmented blocks; lit blocks are the reading. */
    private fun blocksDial(c: Canvas, w: Float, h: Float, tb: Float, title: String, text: String,
                           state: Int) {
        val r = min(w / 2f * 0.94f, (h - tb * 1.50f) / 1.74f)
        val top = (h - (tb * 1.45f + r * 1.74f)) / 2f
        val cx = w / 2f; val cy = top + tb * 1.45f + r
        val band = r * 0.20f; val arc = r - band / 2f
        // 240 / 32 gives 7.5° per block. A 0.9° gap at each end leaves 5.7° lit.
        val pitch = SWEEP / BLOCK_COUNT; val gap = 0.9f

        words(c, title, cx, top + tb, tb, Color.WHITE)
        for (i in 0 until BLOCK_COUNT) {
            val from = START + i * pitch
            // Each block is judged at its midpoint. The first RPM block stands for 8000 × 0.5 / 32
            // = 125 and lights once the needle reaches 125.
            val v = scale.max * (i + 0.5f) / BLOCK_COUNT
            val red = hasRed() && v >= redline()
            val col = when {
                // Blocks follow the gliding needle, not the target, so they light up in step with
                // the glide.
                v <= needle -> if (red) RED else state
                red -> RED_TRACK
                else -> TRACK
            }
            arc(c, cx, cy, arc, from + gap, from + pitch - gap, col, band)
        }
        for (v in 0..scale.max step scale.sparse) {
            val a = angle(v.toFloat())
            words(c, "${v / scale.divide}", x(cx, r * 0.67f, a), y(cy, r * 0.67f, a) + r * 0.045f,
                r * 0.12f, if (hasRed() && v >= redline()) RED else Color.WHITE)
        }
        figure(c, text, cx, cy + r * 0.21f, r * 0.62f, r * 0.96f, state)
        words(c, unit, cx, cy + r * 0.64f, r * 0.17f, Color.WHITE)
    }

    /** "Giant Number" — dominant digits under a wide half arc. */
    private fun giantDial(c: Canvas, w: Float, h: Float, tb: Float, title: String, text: String,
                          state: Int) {
        val r = min(w / 2f * 0.92f, (h - tb * 1.50f) / 1.56f)
        val top = (h - (tb * 1.50f + r * 1.56f)) / 2f
        val cx = w / 2f; val cy = top + tb * 1.50f + r
        // The half arc runs from 9 o'clock (180°) through 12 to 3 o'clock (360°).
        val s0 = ARCH_START
        val arcStroke = r * 0.15f; val arc = r - arcStroke / 2f

        words(c, title, cx, top + tb, tb, Color.WHITE)
        arc(c, cx, cy, arc, s0, s0 + ARCH_SWEEP, TRACK, arcStroke)
        if (hasRed()) arc(c, cx, cy, arc, angle(redline().toFloat(), s0, s0 + ARCH_SWEEP), s0 + ARCH_SWEEP, RED_TRACK, arcStroke)
        fillTo(c, cx, cy, arc, arcStroke, state, s0, s0 + ARCH_SWEEP)
        for (v in 0..scale.max step scale.sparse) {
            val a = angle(v.toFloat(), s0, s0 + ARCH_SWEEP)
            line.color = if (hasRed() && v >= redline()) RED else Color.WHITE
            line.strokeWidth = r * 0.022f
            c.drawLine(x(cx, r * 0.83f, a), y(cy, r * 0.83f, a), x(cx, r * 0.77f, a), y(cy, r * 0.77f, a), line)
        }
        figure(c, text, cx, cy + r * 0.20f, r * 0.84f, r * 1.30f, state)
        // The end labels sit at the two ends of the half arc.
        words(c, "0", cx - arc, cy + r * 0.17f, r * 0.14f, Color.WHITE)
        words(c, "${scale.max / scale.divide}", cx + arc - r * 0.02f, cy + r * 0.17f, r * 0.14f,
            if (hasRed()) RED else Color.WHITE)
        words(c, unit, cx, cy + r * 0.52f, r * 0.20f, Color.WHITE)
    }

    companion object {
        fun isDial(id: String) = id == SPEED || id == RPM
        const val SPEED = "SPDA"; const val RPM = "RPMA"
        const val RING = "ring"; const val NEEDLE = "needle"
        const val BLOCKS = "blocks"; const val GIANT = "giant"
        /** Face styles and their display names; the first entry is the default. */
        val STYLES = listOf(RING to "Bold Ring", NEEDLE to "Sport Needle",
            BLOCKS to "LED Blocks", GIANT to "Giant Number")

        private const val START = 150f
        private const val SWEEP = 240f
        private const val TRACK = -14408668
        private const val RED_TRACK = -10742764
        private const val RED = -50373
        private const val ACCENT = -16718432
        private const val STALE = -9735552
        // Needle glides the whole gap in a fixed wall time (ms), then settles exactly.
        private const val GLIDE_MS = 300f
        // Half arches (9 o'clock → 12 → 3 o'clock).
        private const val ARCH_START = 180f
        private const val ARCH_SWEEP = 180f
        private const val BLOCK_COUNT = 32
    }
}
