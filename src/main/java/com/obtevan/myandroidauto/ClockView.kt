package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin

/**
 * Full-screen clock with [DESIGNS] designs (named in [NAMES]). Swipe to
 * change the design; while [playing] it steps through them every
 * [slideMs] with an animated transition.
 */
class ClockView(ctx: Context) : View(ctx) {

    companion object {
        const val DESIGNS = 18
        const val SLIDE_MS = 5000L
        private const val TILT = 2.5f
        private const val TRANSITIONS = 8
        private const val TRANSITION_MS = 700L
        private const val T_ZOOM_IN = 0; private const val T_ZOOM_OUT = 1
        private const val T_FADE_IN = 2; private const val T_FADE_OUT = 3
        private const val T_SLIDE_LEFT = 4; private const val T_SLIDE_RIGHT = 5
        private const val T_SLIDE_UP = 6
        val NAMES = listOf("Analog bars", "Digital square", "Analog wide",
            "Big digits", "Analog numbers", "Analog square", "Calendar",
            "Colour digits", "Neon rings", "Flip cards", "Words",
            "Sun arc", "Gradient", "Orbit", "Binary", "LED", "Dashboard", "Progress")
        private val MINUTE_WORDS = listOf("", "FIVE", "TEN", "QUARTER", "TWENTY",
            "TWENTY-FIVE", "HALF")
        private val HIJRI_EN = listOf("Muharram", "Safar", "Rabi al-Awwal",
            "Rabi al-Thani", "Jumada al-Ula", "Jumada al-Akhirah", "Rajab",
            "Shaban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah")
        private val ARABIC_MONTHS = listOf("محرم", "صفر", "ربيع ا", "ربيع ٢",
            "جما ا", "جما ٢", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة",
            "ذو الحجة")

        /** Offset added to the device clock to get the phone's time. */
        @Volatile var offsetMs: Long = 0

        /** The phone's timezone; null uses the device default. */
        @Volatile var zone: TimeZone? = null

        /** The phone's current time: its own timezone when [zone] is set,
         *  with [offsetMs] added to the device clock. */
        fun phoneNow(): Calendar {
            // Without a phone zone, the device default zone is used.
            val cal = zone?.let { Calendar.getInstance(it) } ?: Calendar.getInstance()
            cal.timeInMillis = System.currentTimeMillis() + offsetMs
            return cal
        }

        /** How long one design is shown while playing, in ms. */
        @Volatile var slideMs: Long = SLIDE_MS

        /** True for the analog designs with hands. */
        fun isHands(design: Int) =
            design == 0 || design == 2 || design == 4 || design == 5
        /** Designs with something that genuinely sweeps smoothly across
         *  the dial. It drives the 30 fps repaint, so digit-only clocks
         *  stay on the cheap once-per-second redraw. */
        fun movesSmoothly(design: Int) =
            isHands(design) ||
            design == 6 ||     // calendar analog clock
            design == 13 ||    // orbit seconds dial
            design == 16 ||    // dashboard gauges
            design == 17       // progress bars

        /** Gregorian date -> tabular Hijri (year, month, day). */
        fun hijriDate(now: Calendar): Triple<Int, Int, Int> {
            val y = now.get(Calendar.YEAR); val mo = now.get(Calendar.MONTH) + 1; val d = now.get(Calendar.DAY_OF_MONTH)
            val a = (14 - mo) / 12; val yy = y + 4800 - a; val mm = mo + 12 * a - 3
            // Gregorian date to Julian day number, then shifted for the tabular Islamic count. For
            // 1 January 2000 the part up to -32045 gives 2451545, so l = 513737.
            val l = d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045 - 1948440 + 10632
            // n counts whole 30-year cycles of 10631 days, and l1 is the day within the current
            // cycle.
            val n = (l - 1) / 10631
            val l1 = l - 10631 * n + 354
            val j = ((10985 - l1) / 5316) * ((50 * l1) / 17719) + (l1 / 5670) * ((43 * l1) / 15238)
            val l2 = l1 - ((30 - j) / 15) * ((17719 * j) / 50) - (j / 16) * ((15238 * j) / 43) + 29
            val month = (24 * l2) / 709
            val day = l2 - (709 * month) / 24
            // month comes out 1..12 and day 1..30. Callers index month name lists with month - 1.
            return Triple(30 * n + j - 30, month, day)
        }
    }

    var use24h = DateFormat.is24HourFormat(ctx)
    var design: Int = 0
        set(v) { field = ((v % DESIGNS) + DESIGNS) % DESIGNS; invalidate() }

    var white: Boolean = false
        set(v) { field = v; invalidate() }

    /** HUD mode flag; repaints when changed. */
    var hud: Boolean = false
        set(v) { field = v; invalidate() }

    /** Smooth sub-second second hand. */
    var smooth: Boolean = false
        set(v) { field = v; invalidate() }
    private var mono = false

    var playing: Boolean = false
        set(v) { field = v; lastSlideAt = System.currentTimeMillis() }
    private var lastSlideAt = 0L

    /** Wall-clock time (ms) the alarm goes off, 0 = none. Shown by the
     *  designs that have an alarm readout. */
    var alarmAt: Long = 0
        set(v) { field = v; invalidate() }

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()
    private val tick: Runnable
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val semibold = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    // Outgoing design during a transition (-1 = none).
    private var fromDesign = -1
    private var transition = 0
    private var transitionAt = 0L

    // Palette.
    private val RED = 0xFFFF3B30.toInt()
    private val CORAL = 0xFFFF6B6B.toInt()
    private val ORANGE = 0xFFFF9F0A.toInt()
    private val YELLOW = 0xFFFFD60A.toInt()
    private val SKY = 0xFF64D2FF.toInt()
    private val GREY = 0xFF8E8E93.toInt()
    private val TICK = 0xFFD8D6E6.toInt()
    private val TICK_DIM = 0xFFA9A7B6.toInt()
    private val LAVENDER = 0xFFC9C7D9.toInt()
    private val WHITE = 0xFFEEECF5.toInt()
    private val PURPLE = 0xFF6E66FF.toInt()
    private val TICK_FAINT = 0xFF6E6E73.toInt()
    private val NEON_CYAN = 0xFF00E5FF.toInt()
    private val NEON_PINK = 0xFFFF2D95.toInt()
    private val NEON_LIME = 0xFFB4FF39.toInt()
    private val SUN = 0xFFFFB020.toInt()
    private val MOON = 0xFF7FA8FF.toInt()

    init {
        tick = object : Runnable {
            override fun run() {
                // When it's time to move on, start the next design's transition.
                if (playing && System.currentTimeMillis() - lastSlideAt >= slideMs - 200) {
                    lastSlideAt = System.currentTimeMillis()
                    // Picks from 0..7. The value 7 has no named constant and draws as the
                    // slide-down branch in onDraw.
                    go(design + 1, (0 until TRANSITIONS).random())
                }
                invalidate()
                // Re-arms at the next whole wall-clock second, e.g. at 12:00:03.250 it waits 750
                // ms, so the seconds readout changes on the real boundary.
                postDelayed(this, 1000L - System.currentTimeMillis() % 1000L)
            }
        }
    }

    // Grey out a colour (brightest channel) while mono is on.
    private fun col(c: Int): Int {
        // With mono off, colours pass through unchanged. With it on, every channel takes the
        // brightest one, keeping the brightness.
        if (!mono) return c
        val v = java.lang.Math.max(Color.red(c),
            java.lang.Math.max(Color.green(c), Color.blue(c)))
        return Color.argb(Color.alpha(c), v, v, v)
    }

    /** Second-hand angle, continuous when smooth. */
    private fun secondDeg(now: Calendar): Double {
        var sec = now.get(Calendar.SECOND) +
            if (smooth) now.get(Calendar.MILLISECOND) / 1000.0 else 0.0
        // 6 degrees per second. In smooth mode 12.5 s gives 75 degrees instead of 72.
        return sec * 6.0
    }

    // Square clock on the left with the date block on the right (landscape),
    // or the clock on top with the date block below (portrait).
    private inline fun withDate(c: Canvas, now: Calendar, clock: (RectF) -> Unit) {
        val w = width.toFloat(); val h = height.toFloat()
        // Views at least 1.2 times wider than tall use the side-by-side landscape layout.
        if (w >= h * 1.2f) {
            val side = minOf(h, w * 0.5f)
            clock(RectF(w * 0.27f - side / 2, (h - side) / 2, w * 0.27f + side / 2, (h + side) / 2))
            dateBlock(c, now, RectF(w * 0.5f, 0f, w, h))
        } else {
            val side = minOf(w, h * 0.55f)
            clock(RectF((w - side) / 2, h * 0.04f, (w + side) / 2, h * 0.04f + side))
            dateBlock(c, now, RectF(0f, h * 0.04f + side, w, h))
        }
    }

    // Short weekday (red) and month (lavender) over a big day number in the
    // weekday's colour.
    private fun dateBlock(c: Canvas, now: Calendar, r: RectF) {
        // Names are forced to English whatever the device locale, and fall back to empty.
        val dow = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: ""
        val month = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) ?: ""
        val top = "$dow $month"
        val size = fitSize(top, bold, r.width() * 0.72f, r.height() * 0.13f)
        text.typeface = bold; text.textSize = size; text.textScaleX = 1f
        val w1 = text.measureText("$dow ")
        val ww = text.measureText(top)
        text.getTextBounds(top, 0, top.length, bounds)
        val y1 = r.top + r.height() * 0.20f - bounds.exactCenterY()
        var x = r.centerX() - ww / 2
        text.color = col(RED); c.drawText("$dow ", x, y1, text)
        x += w1; text.color = col(LAVENDER); c.drawText(month, x, y1, text)
        // Big date number in the weekday's colour.
        val day = now.get(Calendar.DAY_OF_MONTH).toString()
        centred(c, day, r.centerX(), r.top + r.height() * 0.62f,
            fitSize(day, semibold, r.width() * 0.75f, r.height() * 0.55f),
            hue(now.get(Calendar.DAY_OF_WEEK) - 1, 7), semibold)
    }

    /** Largest text size at which s fits in maxW x maxH. */
    private fun fitSize(s: String, tf: Typeface, maxW: Float, maxH: Float,
                        scaleX: Float = 1f): Float {
        // Measures once at 100 px and scales linearly: a string 250 px wide at 100 px with maxW
        // 500 gets size 200, unless the height limit is smaller.
        text.typeface = tf; text.textSize = 100f; text.textScaleX = scaleX
        text.getTextBounds(s, 0, s.length, bounds)
        // The 1 px floor keeps an empty string from dividing by zero.
        val w = text.measureText(s).coerceAtLeast(1f)
        val h = bounds.height().toFloat().coerceAtLeast(1f)
        return minOf(maxW * 100f / w, maxH * 100f / h)
    }

    // Draw text vertically centred on y using its real bounds.
    private fun centred(c: Canvas, s: String, x: Float, y: Float, size: Float,
                        color: Int, tf: Typeface, scaleX: Float = 1f,
                        align: Paint.Align = Paint.Align.CENTER) {
        text.typeface = tf; text.textSize = size; text.textScaleX = scaleX
        text.color = col(color); text.textAlign = align
        text.getTextBounds(s, 0, s.length, bounds)
        // Bounds are relative to the baseline, so subtracting their centre puts the glyphs' visual
        // centre on y rather than the baseline.
        c.drawText(s, x, y - bounds.exactCenterY(), text)
        // Puts the shared paint back to LEFT, which other draws on this paint assume.
        text.textAlign = Paint.Align.LEFT
    }

    /** "HH:MM" in 24-hour mode, "H:MM" in 12-hour mode. */
    private fun time(now: Calendar): String {
        var h = now.get(Calendar.HOUR_OF_DAY)
        // 12-hour mode maps 0 to 12 and 13 to 1.
        if (!use24h) { h %= 12; if (h == 0) h = 12 }
        return if (use24h) "%02d:%02d".format(Locale.US, h, now.get(Calendar.MINUTE))
            else "%d:%02d".format(Locale.US, h, now.get(Calendar.MINUTE))
    }

    /** Alarm time as "8:00" (+ AM/PM when 12-hour), or null if none is set or it has passed. */
    private fun alarmText(space: Boolean): String? {
        // An unset alarm (0) is always in the past, so it shows nothing.
        if (alarmAt <= System.currentTimeMillis()) return null
        // Uses the phone's timezone, while the stored alarm instant replaces offsetMs.
        val t = phoneNow().apply { timeInMillis = alarmAt }.let { time(it) }
        if (use24h) return t
        return t + (if (space) " " else "") +
            (if (phoneNow().apply { timeInMillis = alarmAt }.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM")
    }

    // Classic alarm-clock icon: round face with hands, legs and two bells.
    private fun alarmIcon(c: Canvas, cx: Float, cy: Float, size: Float, color: Int) {
        val r = size * 0.36f
        fill.color = col(color)
        c.drawCircle(cx, cy + size * 0.04f, r, fill)                  // face

        // The black inner disc turns the filled face into a ring against the black background.
        fill.color = 0xFF000000.toInt(); c.drawCircle(cx, cy + size * 0.04f, r * 0.74f, fill)
        line.color = col(color); line.strokeWidth = size * 0.09f
        c.drawLine(cx, cy + size * 0.04f, cx, cy - r * 0.45f, line)    // hour hand
        c.drawLine(cx, cy + size * 0.04f, cx + r * 0.4f, cy + size * 0.04f, line) // minute hand
        c.drawLine(cx - r * 0.65f, cy + r * 0.95f, cx - r * 0.9f, cy + r * 1.25f, line) // legs
        c.drawLine(cx + r * 0.65f, cy + r * 0.95f, cx + r * 0.9f, cy + r * 1.25f, line)
        fill.color = col(color)
        c.drawCircle(cx - r * 0.85f, cy - r * 0.85f, r * 0.32f, fill) // bell tops
        c.drawCircle(cx + r * 0.85f, cy - r * 0.85f, r * 0.32f, fill)
    }

    // Tapered bar hand pointing at an angle (0 = up).
    private fun hand(c: Canvas, cx: Float, cy: Float, deg: Double,
        len: Float, width: Float, color: Int) {
        val rad = Math.toRadians(deg)
        val dx = sin(rad).toFloat(); val dy = -cos(rad).toFloat()
        line.color = col(color); line.strokeWidth = width * 0.4f
        c.drawLine(cx, cy, cx + dx * len * 0.18f, cy + dy * len * 0.18f, line)
        line.strokeWidth = width
        c.drawLine(cx + dx * len * 0.18f, cy + dy * len * 0.18f,
            cx + dx * len, cy + dy * len, line)
    }

    private fun secondHand(c: Canvas, cx: Float, cy: Float, deg: Double,
        len: Float, width: Float, color: Int) {
        val rad = Math.toRadians(deg)
        val dx = sin(rad).toFloat(); val dy = -cos(rad).toFloat()
        line.color = col(color); line.strokeWidth = width
        // The line starts 18% behind the hub, forming the tail.
        c.drawLine(cx - dx * len * 0.18f, cy - dy * len * 0.18f,
            cx + dx * len, cy + dy * len, line)
        fill.color = col(color); c.drawCircle(cx, cy, width * 2.6f, fill)
        fill.color = 0xFF000000.toInt(); c.drawCircle(cx, cy, width * 1.1f, fill)
    }

    private fun hands(c: Canvas, now: Calendar, cx: Float, cy: Float, r: Float,
                      secondColor: Int) {
        // Hour uses HOUR (0..11), so h * 30 stays within 0..360. The minute includes the seconds,
        // so both hands creep each second.
        val s = now.get(Calendar.SECOND)
        val m = now.get(Calendar.MINUTE) + s / 60.0
        val h = now.get(Calendar.HOUR) + m / 60.0
        // Bar hands: coral hour, sky minute, then the seconds hand.
        hand(c, cx, cy, h * 30, r * 0.52f, r * 0.065f, CORAL)
        hand(c, cx, cy, m * 6, r * 0.86f, r * 0.065f, SKY)
        secondHand(c, cx, cy, secondDeg(now), r * 0.95f, r * 0.013f, secondColor)
    }

    // ---- geometry helpers for square layouts (ticks hug the work area) ----

    /** Scale from centre to the edge of an axis-aligned box of half-w/half-h,
     *  along direction deg (0 = up, clockwise). */
    private fun toBox(deg: Double, hw: Float, hh: Float): Float {
        val rad = Math.toRadians(deg)
        // Distance from the centre to the box edge along deg. With hw = hh = 100, 0 degrees gives
        // 100 and 45 degrees gives about 141. Dividing the sines by hw and hh avoids a zero
        // divisor.
        return 1f / maxOf(Math.abs(sin(rad)).toFloat() / hw, Math.abs(cos(rad)).toFloat() / hh)
    }

    /** A radial segment from distance a to b out from (cx,cy). */
    private fun ray(c: Canvas, cx: Float, cy: Float, deg: Double,
        a: Float, b: Float, width: Float, color: Int) {
        val rad = Math.toRadians(deg)
        val dx = sin(rad).toFloat(); val dy = -cos(rad).toFloat()
        line.color = col(color); line.strokeWidth = width
        c.drawLine(cx + dx * a, cy + dy * a, cx + dx * b, cy + dy * b, line)
    }

    // 0/4: round dial; with numbers, 60 coloured ticks and 1-12, otherwise
    // 12 coloured bars.
    private fun analogRound(c: Canvas, now: Calendar, box: RectF, numbers: Boolean) {
        val cx = box.centerX(); val cy = box.centerY()
        val r = box.width() * 0.46f
        // Grey-out covers this dial only when white is set, and is cleared before returning.
        mono = white
        if (numbers) {
            // 60 ticks: long bars on the hours, short on the minutes,
            // coloured by position.
            for (i in 0 until 60) {
                val hour = i % 5 == 0
                ray(c, cx, cy, i * 6.0, r * (if (hour) 0.86f else 0.90f), r * 0.97f,
                    r * (if (hour) 0.035f else 0.022f),
                    if (hour) hue(i / 5, 12) else hue(i, 60, 0.35f, 0.75f))
            }
            for (n in 1..12) {
                val rad = Math.toRadians(n * 30.0)
                // Labels 1-12 sit at 30 degrees each. n % 12 gives 12 the same hue as the tick at
                // the top.
                centred(c, n.toString(), cx + sin(rad).toFloat() * r * 0.70f,
                    cy - cos(rad).toFloat() * r * 0.70f, r * 0.20f,
                    hue(n % 12, 12), semibold)
            }
        } else {
            for (i in 0 until 12)
                ray(c, cx, cy, i * 30.0, r * 0.74f, r * 0.96f, r * 0.055f,
                    hue(i, 12))
        }
        hands(c, now, cx, cy, r, ORANGE)
        mono = false
    }

    // 5: square dial with ticks hugging the edge and 12/3/6/9 labels.
    private fun analogSquare(c: Canvas, now: Calendar, box: RectF) {
        val cx = box.centerX(); val cy = box.centerY()
        val hs = box.width() * 0.47f
        mono = white
        // Long upright bar at every 5-min mark (12 bars), short bar between.
        for (i in 0 until 60) {
            val deg = i * 6.0
            val off = toBox(deg, hs, hs)
            // card marks 12, 3, 6 and 9, every 15 minutes.
            val long = i % 5 == 0; val card = i % 15 == 0
            // Shorter bars on the cardinals, long bars on the other hours.
            if (card) ray(c, cx, cy, deg, off * 0.80f, off * 0.97f, hs * 0.03f, hue(i / 5, 12))
            else if (long) ray(c, cx, cy, deg, off * 0.68f, off * 0.97f, hs * 0.03f, hue(i / 5, 12))
            else ray(c, cx, cy, deg, off * 0.90f, off * 0.97f, hs * 0.022f, hue(i, 60, 0.35f, 0.70f))
        }
        // Labels at 12, 3, 6 and 9.
        for ((h, label) in listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9")) {
            val deg = h * 30.0
            val off = toBox(deg, hs, hs) * 0.62f
            val rad = Math.toRadians(deg)
            centred(c, label, cx + sin(rad).toFloat() * off, cy - cos(rad).toFloat() * off,
                hs * 0.22f, hue(h, 12), semibold)
        }
        hands(c, now, cx, cy, hs * 0.95f, ORANGE)
        mono = false
    }

    // ---- 1: digital, square ----
    private fun digitalSquare(c: Canvas, now: Calendar, box: RectF) {
        val cx = box.centerX(); val cy = box.centerY()
        val hs = box.width() * 0.46f
        // Bright minute ticks along the square's rim.
        for (i in 0 until 60) {
            val deg = i * 6.0
            val off = toBox(deg, hs, hs)
            ray(c, cx, cy, deg, off - hs * 0.07f, off, hs * 0.022f, hue(i, 60))
        }
        // Digital time with a colour streak drawn across it.
        val t = time(now)
        // The gradient replaces the paint colour on the shared text paint. It is cleared right
        // after drawing so other text stays solid.
        text.shader = LinearGradient(cx - hs, 0f, cx + hs, 0f,
            intArrayOf(0xFF64D2FF.toInt(), 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()), null,
            Shader.TileMode.CLAMP)
        // The same 0.9 horizontal scale is passed to measuring and to drawing, so the fitted size
        // matches what is drawn.
        val tSize = fitSize(t, condensed, hs * 1.55f, hs * 0.80f, 0.9f)
        centred(c, t, cx, cy, tSize, WHITE, condensed, scaleX = 0.9f)
        text.shader = null
    }

    // 2: full-screen analog dial stretched to the view, with the alarm
    // readout left of the hub and the date right of it.
    private fun analogWide(c: Canvas, now: Calendar, all: RectF) {
        val cx = all.centerX(); val cy = all.centerY()
        val hw = all.width() * 0.46f; val hh = all.height() * 0.46f
        // Stroke widths and text follow the shorter half-extent, so a wide view doesn't make marks
        // fat.
        val u = minOf(hw, hh)
        mono = white
        // Dial: long bars at 3 and 9, short at 12 and 6, long hour bars and
        // faint minute ticks.
        for (i in 0 until 60) {
            val deg = i * 6.0
            val off = toBox(deg, hw, hh)
            val hour = i % 5 == 0; val card = i % 15 == 0
            // Only 3 and 9 get the extra-long bars, reaching 42% of u inward.
            if (card && (i == 15 || i == 45))
                ray(c, cx, cy, deg, off - u * 0.42f, off, u * 0.02f, hue(i / 5, 12))
            else if (card) ray(c, cx, cy, deg, off - u * 0.10f, off, u * 0.02f, hue(i / 5, 12))
            else if (hour) ray(c, cx, cy, deg, off * 0.60f, off, u * 0.02f, hue(i / 5, 12))
            else ray(c, cx, cy, deg, off - u * 0.10f, off, u * 0.012f, TICK_FAINT)
        }
        // Hours written around the bezel (12 / 3 / 6 / 9) inside the rim.
        for ((h, label) in listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9")) {
            val deg = h * 30.0
            // 12 and 6 sit further in (0.58) than 3 and 9 (0.66) of the edge distance.
            val off = toBox(deg, hw, hh) * (if (h % 6 == 0) 0.58f else 0.66f)
            val rad = Math.toRadians(deg)
            centred(c, label, cx + sin(rad).toFloat() * off, cy - cos(rad).toFloat() * off,
                u * 0.30f, hue(h, 12), semibold, scaleX = 1.35f)
        }
        // Grey-out is off for the alarm and date readouts so they keep their colours, and is
        // turned back on for the hands.
        mono = false

        // Alarm readout: bell icon + time, left of the hub.
        val atxt = alarmText(false)
        val fs = u * 0.13f
        if (atxt != null) {
            val ax = cx - hw * 0.29f
            text.typeface = bold; text.textSize = fs; text.textScaleX = 1f
            val tw = text.measureText(atxt)
            alarmIcon(c, ax - tw / 2 - fs * 0.75f, cy, fs * 1.1f, ORANGE)
            centred(c, atxt, ax, cy, fs, WHITE, bold)
        }
        // Date window: "WED 1" - weekday red, day white, clean and readable.
        val wd = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
            ?.uppercase(Locale.ENGLISH) ?: ""
        val dayNum = now.get(Calendar.DAY_OF_MONTH).toString()
        text.typeface = bold; text.textSize = fs; text.textScaleX = 1f
        val wdW = text.measureText("$wd ")
        val full = "$wd $dayNum"
        // Window sits right of the hub.
        val wx = cx + hw * 0.33f - text.measureText(full) / 2
        centred(c, "$wd ", wx, cy,
            fs, RED, bold, align = Paint.Align.LEFT)
        centred(c, dayNum, wx + wdW, cy, fs,
            WHITE, bold, align = Paint.Align.LEFT)
        // Hands, drawn over the readouts.
        val s = now.get(Calendar.SECOND)
        val m = now.get(Calendar.MINUTE) + s / 60.0
        val h = now.get(Calendar.HOUR) + m / 60.0
        mono = white
        hand(c, cx, cy, h * 30, hh * 0.62f, u * 0.045f, CORAL)
        hand(c, cx, cy, m * 6, hh * 0.98f, u * 0.045f, SKY)
        // Orange seconds hand with its tail.
        secondHand(c, cx, cy, secondDeg(now), hh * 0.92f, u * 0.01f, ORANGE)
        mono = false
    }

    // ---- 3: big full-width digits ----
    private fun bigDigits(c: Canvas, now: Calendar, w: Float, h: Float) {
        val t = time(now)
        // Weekday in purple, day number in white.
        val wdL = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
            ?.uppercase(Locale.ENGLISH) ?: ""
        val dayNum = now.get(Calendar.DAY_OF_MONTH).toString()
        if (w >= h * 1.2f) {
            // Landscape: big time left, date top-right, alarm below it.
            val tsize = fitSize(t, condensed, w * 0.62f, h * 0.74f, 0.82f)
            centred(c, t, w * 0.43f, h * 0.52f, tsize, PURPLE, condensed, scaleX = 0.82f)
            val dSize = h * 0.075f
            val dx = w * 0.74f
            text.typeface = bold; text.textSize = dSize; text.textScaleX = 1f
            val wW = text.measureText("$wdL ")
            centred(c, "$wdL ", dx, h * 0.20f, dSize, PURPLE, bold,
                align = Paint.Align.LEFT)
            centred(c, dayNum, dx + wW, h * 0.20f, dSize, WHITE, bold,
                align = Paint.Align.LEFT)
            alarmText(true)?.let { atxt ->
                alarmIcon(c, dx + dSize * 0.55f, h * 0.76f, dSize * 1.1f, PURPLE)
                centred(c, atxt, dx, h * 0.87f, dSize, WHITE, bold,
                    align = Paint.Align.LEFT)
            }
        } else {
            // Portrait: date line on top, time full width, alarm below.
            val tsize = fitSize(t, condensed, w * 0.90f, h * 0.45f, 0.82f)
            centred(c, t, w / 2, h * 0.45f, tsize, PURPLE, condensed, scaleX = 0.82f)
            val dSize = w * 0.07f
            text.typeface = bold; text.textSize = dSize; text.textScaleX = 1f
            val wW = text.measureText("$wdL ")
            val full = "$wdL $dayNum"
            val left = w / 2 - text.measureText(full) / 2
            centred(c, "$wdL ", left, h * 0.12f, dSize, PURPLE, bold,
                align = Paint.Align.LEFT)
            centred(c, dayNum, left + wW, h * 0.12f, dSize, WHITE,
                bold, align = Paint.Align.LEFT)
            alarmText(true)?.let { atxt ->
                alarmIcon(c, w / 2, h * 0.80f, dSize * 1.1f, PURPLE)
                centred(c, atxt, w / 2, h * 0.88f, dSize, WHITE, bold)
            }
        }
    }

    // ---- 6: analog + calendar panel ----
    private fun withCalendar(c: Canvas, now: Calendar) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w >= h * 1.2f) {
            // Landscape: analog on the left, calendar panel on the right.
            val side = minOf(h * 0.86f, w * 0.42f)
            analogSquare(c, now, RectF(w * 0.27f - side / 2, (h - side) / 2,
                w * 0.27f + side / 2, (h + side) / 2))
            calendar(c, now, RectF(w * 0.53f, h * 0.08f, w * 0.93f, h * 0.92f))
        } else {
            // Portrait: analog on top, calendar below.
            val side = minOf(w * 0.86f, h * 0.45f)
            analogSquare(c, now, RectF((w - side) / 2, h * 0.04f,
                (w + side) / 2, h * 0.04f + side))
            calendar(c, now, RectF(w * 0.06f, h * 0.06f + side, w * 0.94f, h * 0.96f))
        }
    }

    // Month grid: red month and Hijri date header, coloured weekday
    // initials, day numbers (grey Sundays) and a red circle on today.
    private fun calendar(c: Canvas, now: Calendar, r: RectF) {
        // Cloned so setting day 1 does not move the caller's calendar.
        val first = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        // Blank cells before day 1 in a Sunday-first grid (DAY_OF_WEEK Sunday = 1). A month
        // starting on Wednesday gives lead 3.
        val lead = first.get(Calendar.DAY_OF_WEEK) - 1
        val dim = now.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Number of week rows, rounded up. lead 3 with 31 days gives 40 / 7 = 5.
        val n = (lead + dim + 6) / 7
        // Header and weekday rows plus the week rows, and never fewer than 6 rows. A 28-day month
        // starting Sunday (4 week rows) still uses 6, so the cells don't stretch.
        val rowH = r.height() / (n + 2).coerceAtLeast(6)
        val colW = r.width() / 7

        val month = (now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
            ?: "").uppercase(Locale.ENGLISH)
        // Month in red, thin separator, Hijri date in grey.
        val headSize = minOf(rowH * 0.42f, colW * 0.42f)
        val yHead = r.top + rowH * 0.5f
        text.typeface = bold; text.textSize = headSize; text.textScaleX = 1f
        val mw = text.measureText(month)
        centred(c, month, r.left, yHead, headSize, RED, bold,
            align = Paint.Align.LEFT)
        // Thin vertical separator.
        line.color = 0xFF3A3A3C.toInt(); line.strokeWidth = headSize * 0.06f
        val sepX = r.left + mw + headSize * 0.45f
        c.drawLine(sepX, yHead - headSize * 0.55f, sepX, yHead + headSize * 0.55f, line)
        val (_, hm, hd) = hijriDate(now)
        // hm is 1..12 from hijriDate, hence the - 1.
        val lunar = "$hd ${ARABIC_MONTHS[hm - 1]}"
        centred(c, lunar, sepX + headSize * 0.45f, yHead, headSize,
            GREY, bold, align = Paint.Align.LEFT)

        // Weekday initials.
        val days = listOf("S", "M", "T", "W", "T", "F", "S")
        for (i in days.indices) {
            val x = r.left + colW * (i + 0.5f)
            val y = r.top + rowH * 1.5f
            centred(c, days[i], x, y, headSize * 0.95f,
                if (i == 0) GREY else hue(i, 7), semibold)
        }

        // Day cells: filled red circle on today.
        val today = now.get(Calendar.DAY_OF_MONTH)
        for (d in 1..dim) {
            // Column is the weekday (0 = Sunday). The + 2.5 rows skips the header and initials and
            // centres the number in its row.
            val x = r.left + colW * ((lead + d - 1) % 7 + 0.5f)
            val y = r.top + (2.5f + (lead + d - 1) / 7) * rowH
            if (d == today) {
                fill.color = RED
                c.drawCircle(x, y, minOf(rowH, colW) * 0.43f, fill)
                centred(c, d.toString(), x, y, headSize, 0xFFFFFFFF.toInt(), bold)
            } else {
                centred(c, d.toString(), x, y,
                    headSize, if ((lead + d - 1) % 7 == 0) GREY
                    else hue((lead + d - 1) % 7, 7, 0.30f, 1.0f), semibold)
            }
        }
    }

    // ---- 7: colour digits, one colour per digit ----
    private fun colourDigits(c: Canvas, now: Calendar, w: Float, h: Float) {
        // In 12-hour mode "9:05" becomes "905", so there may be only three digits.
        val digits = time(now).replace(":", "")   // digits only, colon drawn separately
        val heavy = Typeface.create("sans-serif-black", Typeface.NORMAL)
        val size = fitSize("8", heavy, w * 0.30f, h * 0.76f)
        text.typeface = heavy; text.textSize = size; text.textScaleX = 1f
        // The advance is 78% of an "8", so neighbouring digits overlap. The screen blend then
        // brightens the overlap.
        val adv = text.measureText("8") * 0.78f   // tight spacing
        // The hours/minutes gap goes before the last two digits, so it works for both 3-digit
        // ("905") and 4-digit times.
        val colonAt = digits.length - 2
        // Small gap between hours and minutes.
        val gap = adv * 0.05f
        val total = digits.length * adv + gap
        var x = (w - total) / 2 + adv / 2
        val cy = h * 0.47f
        // Offscreen layer so the SCREEN blend mixes the digits with each other, not with anything
        // drawn before. It is popped at restoreToCount below.
        val layer = c.saveLayer(0f, 0f, w, h, null)
        // Screen blend so overlapping digits mix like light.
        val pdm = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
        text.setXfermode(pdm); fill.setXfermode(pdm)
        var colonX = 0f
        for (i in digits.indices) {
            val ch = digits[i]
            // The colon sits midway in the gap before the minute tens digit.
            if (i == colonAt) { colonX = x - adv / 2 + gap / 2; x += gap }
            c.save()
            c.rotate(-TILT, x, cy)   // slight tilt per digit
            centred(c, ch.toString(), x, cy, size, DIGIT_COLOURS[i % DIGIT_COLOURS.size], heavy)
            c.restore()
            x += adv
        }
        // Colon as two round dots.
        fill.color = 0xFFC8CCD4.toInt()
        val cr = h * 0.09f
        c.drawCircle(colonX, cy - h * 0.17f, cr, fill)
        c.drawCircle(colonX, cy + h * 0.17f, cr, fill)
        // Reset the blend to normal for the rest of the screen.
        text.setXfermode(null); fill.setXfermode(null)
        c.restoreToCount(layer)

        // A small tilted alarm note near the bottom (only when an alarm is set).
        alarmText(true)?.let { atxt ->
            val tSize = h * 0.06f
            // Keeps the note's baseline region at least one text height above the bottom edge.
            val ax = w * 0.69f; val ay = minOf(h * 0.92f, h - tSize)
            c.save(); c.rotate(-6f, ax, ay)
            alarmIcon(c, ax - tSize * 0.9f, ay, tSize * 1.1f, RED)
            centred(c, atxt, ax, ay, tSize, 0xFFFFFFFF.toInt(), semibold, align = Paint.Align.LEFT)
            c.restore()
        }
    }

    // ---- 8: neon rings around a gradient time ----
    private fun neonRings(c: Canvas, now: Calendar, box: RectF) {
        val cx = box.centerX(); val cy = box.centerY()
        val r = box.width() * 0.44f
        // This design always uses milliseconds, whatever the smooth setting.
        val s = now.get(Calendar.SECOND) + now.get(Calendar.MILLISECOND) / 1000f
        val m = now.get(Calendar.MINUTE) + s / 60f
        val h = now.get(Calendar.HOUR) + m / 60f
        val stroke = r * 0.085f
        val rings = listOf(s / 60f to NEON_CYAN, m / 60f to NEON_PINK,
            h / 12f to NEON_LIME)
        rings.forEachIndexed { i, (frac, color) ->
            val rr = r - i * stroke * 1.55f
            val oval = RectF(cx - rr, cy - rr, cx + rr, cy + rr)
            // Dim full track, then the glowing progress arc.
            line.strokeWidth = stroke; line.color = (color and 0x00FFFFFF) or 0x2E000000
            c.drawArc(oval, 0f, 360f, false, line)
            line.strokeWidth = stroke * 1.9f; line.color = (color and 0x00FFFFFF) or 0x30000000
            // Starts at 12 o'clock, e.g. frac 0.5 sweeps 180 degrees.
            c.drawArc(oval, -90f, 360f * frac, false, line)   // fake glow blur
            line.strokeWidth = stroke; line.color = color
            c.drawArc(oval, -90f, 360f * frac, false, line)
        }
        // Radius just inside the innermost ring, used to size the time.
        val innerR = r - 2 * stroke * 1.55f - stroke
        val t = time(now)
        text.shader = LinearGradient(cx - innerR, 0f, cx + innerR, 0f,
            intArrayOf(NEON_CYAN, NEON_PINK, NEON_LIME), null,
            Shader.TileMode.CLAMP)
        val tSize = fitSize(t, bold, innerR * 1.45f, innerR * 0.55f)
        centred(c, t, cx, cy, tSize, WHITE, bold)
        text.shader = null
    }

    // ---- 9: flip cards - HH and MM in tiles with a fold line ----
    private fun flipCards(c: Canvas, now: Calendar, w: Float, h: Float) {
        // 12-hour hours such as "9" are padded to "09" to fill the card.
        val hh = time(now).substringBefore(":").padStart(2, '0')
        val mm = "%02d".format(Locale.US, now.get(Calendar.MINUTE))
        // Two equal cards side by side with a gap.
        val cardW = if (w >= h * 1.2f) minOf(w * 0.36f, h * 0.62f) else w * 0.42f
        val cardH = cardW * 1.12f; val gap = cardW * 0.10f
        val top = h * 0.44f - cardH / 2
        val x0 = (w - (cardW * 2 + gap)) / 2
        listOf(hh, mm).forEachIndexed { i, t ->
            val x = x0 + i * (cardW + gap)
            val card = RectF(x, top, x + cardW, top + cardH)
            fill.color = if (i == 0) 0xFF2A1F66.toInt() else 0xFF0E4A5C.toInt()
            c.drawRoundRect(card, cardW * 0.08f, cardW * 0.08f, fill)
            fill.color = if (i == 0) 0xFF35287D.toInt() else 0xFF125A70.toInt()
            // Lighter top half.
            c.save(); c.clipRect(card.left, card.top, card.right, card.centerY())
            c.drawRoundRect(card, cardW * 0.08f, cardW * 0.08f, fill)
            c.restore()
            centred(c, t, card.centerX(), card.centerY(),
                fitSize("88", bold, cardW * 0.8f, cardH * 0.6f), WHITE, bold)
            // Fold line across the middle.
            fill.color = 0xFF000000.toInt()
            c.drawRect(card.left, card.centerY() - cardH * 0.008f, card.right,
                card.centerY() + cardH * 0.008f, fill)
        }
        // AM/PM marker in the first card's corner.
        if (!use24h) {
            val am = if (now.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
            centred(c, am, x0 + cardW * 0.12f, top + cardH * 0.88f, cardH * 0.07f, LAVENDER, bold, align = Paint.Align.LEFT)
        }

        // Date line below the cards.
        val date = String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", now)
        val dSize = minOf(h * 0.06f, fitSize(date, semibold, w * 0.8f, h * 0.06f))
        centred(c, date, w / 2, top + cardH + (h - top - cardH) * 0.5f, dSize, GREY, semibold)
    }

    // ---- 10: word clock - the time spelled out in coloured words ----
    private fun words(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Rounded to the nearest 5 minutes, like the classic word clock.
        val lines = wordsFor(now)
        // Lay out big lines that fill the frame, colour-coded by role.
        val sizes = lines.map { (s, big) -> fitSize(s, bold, w * 0.86f, h * (if (big) 0.20f else 0.12f)) }
        val gap = h * 0.03f
        var total = 0f
        // Each line's height is taken as 0.75 of its text size, and line centres sit at 0.375 of
        // it.
        for (sz in sizes) total += sz * 0.75f + gap
        var y = (h - total) / 2
        lines.forEachIndexed { i, (s, _, color) ->
            val sz = sizes[i]
            centred(c, s, w / 2, y + sz * 0.375f, sz, color, bold)
            y += sz * 0.75f + gap
        }
        // Digital time faint at the bottom so it is still read at a glance.
        val t = time(now)
        centred(c, t, w * 0.95f, h * 0.92f, h * 0.05f, GREY, semibold, align = Paint.Align.RIGHT)
    }

    private fun wordsFor(now: Calendar): List<Triple<String, Boolean, Int>> {
        val mins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Rounds to the nearest 5 minutes. 10:32 gives 630 (TEN... HALF PAST), 10:33 gives 635
        // (TWENTY-FIVE TO ELEVEN), and 23:58 wraps 1440 to 0 (TWELVE O'CLOCK).
        val rounded = (((mins + 2) / 5) * 5) % 1440
        // hh is 0..11, and 0 is spoken as TWELVE.
        val mm = rounded % 60; val hh = (rounded / 60) % 12
        val hourWords = listOf("TWELVE", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX",
            "SEVEN", "EIGHT", "NINE", "TEN", "ELEVEN")
        // Minute phrase then hour, with roles for the colours.
        val out = mutableListOf<Triple<String, Boolean, Int>>()
        out += Triple("IT IS", false, TICK_FAINT)
        if (mm == 0) out += Triple(hourWords[hh], true, ORANGE)
        else if (mm <= 30) {
            out += Triple(MINUTE_WORDS[mm / 5], true, SKY)
            out += Triple("PAST", false, TICK_FAINT)
            out += Triple(hourWords[hh], true, ORANGE)
        } else {
            // Past the half hour it counts down to the next hour, e.g. mm 45 gives index 3,
            // QUARTER TO.
            out += Triple(MINUTE_WORDS[(60 - mm) / 5], true, SKY)
            out += Triple("TO", false, TICK_FAINT)
            // Wraps 11 to 0 so "TO" after eleven names TWELVE.
            out += Triple(hourWords[(hh + 1) % 12], true, ORANGE)
        }
        if (mm == 0) out += Triple("O'CLOCK", false, NEON_PINK)
        return out
    }

    // ---- 11: sun arc - the sun crossing the sky between sunrise and sunset ----
    private fun sunArc(c: Canvas, now: Calendar, w: Float, h: Float) {
        val sunrise = 6 * 60f; val sunset = 18 * 60f   // fixed daylight window
        val mm = now.get(Calendar.HOUR_OF_DAY) * 60f + now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f
        val day = mm in sunrise..sunset
        // Night runs 18:00 to 06:00 (720 minutes). At 00:00, (0 + 1440 - 1080) % 1440 = 360, so
        // progress is 0.5. At exactly 18:00 the inclusive range still counts it as day, with
        // progress 1.
        val progress = if (day) ((mm - sunrise) / (sunset - sunrise)) else
            (((mm + 1440 - sunset) % 1440) / (1440 - sunset + sunrise))

        val r = minOf(w * 0.40f, h * 0.55f)
        val cx = w / 2; val cy = h * 0.66f
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        val sunC = if (day) SUN else MOON
        // Horizon + faint full arc + travelled arc.
        line.strokeWidth = r * 0.012f; line.color = 0xFF3A3A3C.toInt()
        // Android angles run clockwise from 3 o'clock, so starting at 180 and sweeping 180 traces
        // the upper half.
        c.drawArc(oval, 180f, 180f, false, line)
        line.strokeWidth = r * 0.03f; line.color = sunC
        c.drawArc(oval, 180f, 180f * progress, false, line)
        line.strokeWidth = r * 0.01f; line.color = 0xFF5A5A5E.toInt()
        c.drawLine(w * 0.04f, cy, w * 0.96f, cy, line)

        // The sun / moon itself, with a soft glow.
        val a = Math.toRadians(180.0 * progress + 180.0)
        val sx = cx + cos(a).toFloat() * r; val sy = cy + sin(a).toFloat() * r
        for ((k, alpha) in listOf(3.2f to 0x22, 2.2f to 0x44, 1.5f to 0x77)) {
            fill.color = (sunC and 0x00FFFFFF) or (alpha shl 24)
            c.drawCircle(sx, sy, r * 0.05f * k, fill)
        }
        fill.color = if (day) 0xFFFFFFFF.toInt() else 0xFFE8EEFF.toInt()
        c.drawCircle(sx, sy, r * 0.05f, fill)

        // Time and date in the middle of the arc.
        val t = time(now)
        centred(c, t, cx, cy - r * 0.32f, fitSize(t, bold, r * 1.1f, r * 0.34f), sunC, bold)
        // The end labels swap at night because the arc then runs from sunset to sunrise.
        centred(c, if (day) "6 AM" else "6 PM", cx - r, cy + h * 0.05f, h * 0.035f, GREY, semibold)
        centred(c, if (day) "6 PM" else "6 AM", cx + r, cy + h * 0.05f, h * 0.035f, GREY, semibold)
        centred(c, String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", now), cx, cy + h * 0.17f, h * 0.05f, LAVENDER, semibold)
    }

    // ---- 12: gradient time - thin big numbers filled with a colour gradient ----
    private fun gradientTime(c: Canvas, now: Calendar, w: Float, h: Float) {
        val t = time(now)
        val thin = Typeface.create("sans-serif-thin", Typeface.NORMAL)
        val tSize = fitSize(t, thin, w * 0.86f, h * 0.46f)
        text.typeface = thin; text.textSize = tSize
        val tw = text.measureText(t)
        text.shader = LinearGradient(w / 2 - tw / 2, 0f, w / 2 + tw / 2, 0f,
            intArrayOf(0xFF00E5A0.toInt(), 0xFF00B4FF.toInt(), 0xFF7B61FF.toInt(),
                0xFFFF4F9A.toInt()), null, Shader.TileMode.CLAMP)
        centred(c, t, w / 2, h * 0.38f, tSize, 0xFFFFFFFF.toInt(), thin)
        text.shader = null   // IMPORTANT: never leak the gradient into other layouts

        // Centred below: weekday (bold white caps) + date and Hijri line (grey).
        val wd = String.format(Locale.ENGLISH, "%1\$tA", now).uppercase(Locale.ENGLISH)
        val (hijriY, hijriM, hijriD) = hijriDate(now)
        val gregline = String.format(Locale.ENGLISH, "%1\$te %1\$tB %1\$tY", now)
        val hijri = "$gregline   ·   $hijriD ${HIJRI_EN[hijriM - 1]} $hijriY"
        centred(c, wd, w / 2, h * 0.76f, h * 0.060f, 0xFFFFFFFF.toInt(), bold)
        centred(c, hijri, w / 2, h * 0.86f, minOf(h * 0.045f, fitSize(hijri, semibold, w * 0.9f, h * 0.045f)), GREY, semibold)
    }

    /** Continuous second fraction (0..1) used by the orbit/radial themes. */
    private fun secFrac(now: Calendar): Float =
        (now.get(Calendar.SECOND) + if (smooth) now.get(Calendar.MILLISECOND) / 1000f else 0f) / 60f

    // ---- 13: orbit - seconds/minutes/hours as three dots circling the clock ----
    private fun orbit(c: Canvas, now: Calendar, w: Float, h: Float) {
        val cx = w / 2; val cy = h / 2
        val r = minOf(w, h) * 0.44f
        val s = secFrac(now)
        val m = (now.get(Calendar.MINUTE) + s) / 60f
        val hr = (now.get(Calendar.HOUR) + m) / 12f
        val rings = listOf(s to NEON_CYAN, m to NEON_PINK, hr to YELLOW)
        rings.forEachIndexed { i, (frac, color) ->
            val rr = r * (1f - i * 0.27f)
            line.strokeWidth = r * 0.012f; line.color = (color and 0x00FFFFFF) or 0x30000000
            c.drawCircle(cx, cy, rr, line)   // orbit track
            // Arc up to the current position.
            line.strokeWidth = r * 0.020f; line.color = (color and 0x00FFFFFF) or 0x66000000
            c.drawArc(RectF(cx - rr, cy - rr, cx + rr, cy + rr), -90f, 360f * frac, false, line)
            // The orb with a soft halo.
            val a = Math.toRadians(frac * 360.0)
            val px = cx + sin(a).toFloat() * rr; val py = cy - cos(a).toFloat() * rr
            // Inner orbs are drawn larger.
            val orb = r * (0.045f + i * 0.02f)
            fill.color = (color and 0x00FFFFFF) or 0x40000000
            c.drawCircle(px, py, orb * 2.1f, fill)
            fill.color = color; c.drawCircle(px, py, orb, fill)
        }
        // Centre: digital time + date.
        val t = time(now)
        val inner = r * 0.46f
        centred(c, t, cx, cy - inner * 0.08f, fitSize(t, bold, inner * 1.5f, inner * 0.5f), WHITE, bold)
        val dayL = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)?.uppercase(Locale.ENGLISH) ?: ""
        centred(c, "$dayL ${now.get(Calendar.DAY_OF_MONTH)}", cx, cy + inner * 0.42f, inner * 0.17f, LAVENDER, semibold)
    }

    // ---- 14: binary - BCD dots, hours/minutes/seconds columns ----
    private fun binary(c: Canvas, now: Calendar, w: Float, h: Float) {
        val hr = now.get(Calendar.HOUR_OF_DAY)
        val h12 = if (use24h) hr else (hr % 12).let { if (it == 0) 12 else it }
        val digits = intArrayOf(h12 / 10, h12 % 10, now.get(Calendar.MINUTE) / 10,
            now.get(Calendar.MINUTE) % 10, now.get(Calendar.SECOND) / 10, now.get(Calendar.SECOND) % 10)
        // Dot pitch fits 8 columns (6 digits and 2 spacers) across and 5.2 rows (4 bits and the
        // label) down.
        val dot = minOf((w * 0.86f) / 8f, (h * 0.72f) / 5.2f)
        val totalW = dot * 8   // 6 digits + 2 gaps
        var x0 = (w - totalW) / 2 + dot / 2
        val y0 = (h - dot * 5.2f) / 2 + dot / 2
        // digit value -> bits bottom..top (1,2,4,8)
        val colours = intArrayOf(CORAL, CORAL, SKY, SKY, NEON_LIME, NEON_LIME) // hours, minutes, seconds
        var col = 0
        for (d in 0..5) {
            // Spacer columns are inserted before the minute and second pairs.
            if (d == 2 || d == 4) col += 1
            val x = x0 + (d + col) * dot
            val v = digits[d]
            for (bit in 0..3) {
                // Bit 0 is the bottom row, bit 3 the top.
                val lit = (v shr bit) and 1 == 1
                val y = y0 + (3 - bit) * dot
                if (lit) { fill.color = (colours[d] and 0x00FFFFFF) or 0x40000000; c.drawCircle(x, y, dot * 0.46f, fill) }
                fill.color = if (lit) colours[d] else 0xFF26262B.toInt()
                c.drawCircle(x, y, dot * 0.33f, fill)
            }
            // Digit value labels under each column.
            centred(c, v.toString(), x, y0 + dot * 4.3f, dot * 0.55f,
                if (d % 2 == 0) GREY else WHITE, semibold)
        }
    }

    // ---- 15: LED 7-segment alarm clock ----
    // Segment order: top, top-right, bot-right, bot, bot-left, top-left, mid
    private val segOn = 0xFFFF7A1A.toInt()
    private val SEGMENTS = intArrayOf(0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B)

    private fun segDigit(c: Canvas, d: Int, x: Float, y: Float, dw: Float, dh: Float, colour: Int) {
        val t = dw * 0.17f            // segment thickness
        val half = dh / 2
        // Segment line endpoints (minus the thickness so joints stay clean).
        val segs = arrayOf(
            floatArrayOf(x + t, y, x + dw - t, y),                  // 0 top
            floatArrayOf(x + dw, y + t, x + dw, y + half - t),      // 1 top-right
            floatArrayOf(x + dw, y + half + t, x + dw, y + dh - t), // 2 bot-right
            floatArrayOf(x + t, y + dh, x + dw - t, y + dh),        // 3 bot
            floatArrayOf(x, y + half + t, x, y + dh - t),           // 4 bot-left
            floatArrayOf(x, y + t, x, y + half - t),                // 5 top-left
            floatArrayOf(x + t, y + half, x + dw - t, y + half),    // 6 mid
        )
        // d must be 0..9, or the lookup throws.
        val lit = SEGMENTS[d]
        for (i in segs.indices) {
            val s = segs[i]
            // Each SEGMENTS entry is a 7-bit mask whose highest bit (bit 6) drives segs[0] and
            // whose lowest bit drives segs[6], in the order listed above.
            val on = (lit shr (6 - i)) and 1 == 1
            if (on) { line.strokeWidth = t * 1.9f; line.color = (colour and 0x00FFFFFF) or 0x38000000
                c.drawLine(s[0], s[1], s[2], s[3], line) } // glow under lit
            line.strokeWidth = t
            // Unlit segments are still drawn faint, in the same hue at low alpha.
            line.color = if (on) colour else (colour and 0x00FFFFFF) or 0x1C000000
            c.drawLine(s[0], s[1], s[2], s[3], line)
        }
    }

    private fun ledSegments(c: Canvas, now: Calendar, w: Float, h: Float) {
        val hr = now.get(Calendar.HOUR_OF_DAY)
        val h12 = if (use24h) hr else (hr % 12).let { if (it == 0) 12 else it }
        val digits = intArrayOf(h12 / 10, h12 % 10, now.get(Calendar.MINUTE) / 10, now.get(Calendar.MINUTE) % 10)
        // Digit width fits a budget of 8.1 digit widths across and 1.8 widths tall.
        val dw = minOf(w * 0.84f / 8.1f, h * 0.5f / 1.8f)   // fit 4 big + small seconds
        val dh = dw * 1.8f; val gap = dw * 0.45f
        // Four digits and gaps, the colon slot, and two half-size seconds digits spaced 1.45 apart
        // (about 2.45 half-widths).
        val totalW = dw * 4 + gap * 4 + dw * 0.25f + gap + dw * 0.5f * 2.45f
        var x = (w - totalW) / 2; val y = h * 0.42f - dh / 2
        // HH MM : with the colon as two small round LEDs (classic alarm clock).
        for (i in 0..3) {
            // In 12-hour mode a leading zero is left blank, but its space is kept so the layout
            // doesn't shift.
            if (i == 0 && digits[0] == 0 && !use24h) { x += dw + gap; continue }
            segDigit(c, digits[i], x, y, dw, dh, segOn)
            x += dw + gap
            if (i == 1) {   // blinking colon after the hours
                // The colon is lit on even seconds and dim on odd ones.
                fill.color = if (now.get(Calendar.SECOND) % 2 == 0) segOn else (segOn and 0x00FFFFFF) or 0x30000000
                c.drawCircle(x + dw * 0.08f, y + dh * 0.32f, dw * 0.1f, fill)
                c.drawCircle(x + dw * 0.08f, y + dh * 0.68f, dw * 0.1f, fill)
                x += dw * 0.25f + gap
            }
        }
        // Seconds in small segments.
        val ss = now.get(Calendar.SECOND); val sw = dw * 0.5f; val sh = sw * 1.8f
        segDigit(c, ss / 10, x, y + dh - sh, sw, sh, 0xFFFFB347.toInt())
        segDigit(c, ss % 10, x + sw * 1.45f, y + dh - sh, sw, sh, 0xFFFFB347.toInt())
        if (!use24h) centred(c, if (now.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM",
            x + sw * 1.2f, y + sw * 0.4f, sw * 0.55f, segOn, bold)
        // Date below, dim orange.
        val date = String.format(Locale.ENGLISH, "%1\$ta  %1\$te %1\$tb", now).uppercase(Locale.ENGLISH)
        val dS = minOf(h * 0.07f, fitSize(date, condensed, w * 0.6f, h * 0.07f))
        centred(c, date, w / 2, h * 0.82f, dS, (segOn and 0x00FFFFFF) or 0xB0000000.toInt(), condensed)
    }

    // ---- 16: dashboard - gauge dials + digital time panel ----
    private fun gauge(c: Canvas, cx: Float, cy: Float, r: Float, max: Int, step: Int, value: Float, label: String) {
        // Starts at 150 degrees and ends at 390 (= 30), leaving the 120-degree gap centred on the
        // bottom.
        val start = 150f; val sweep = 240f   // arc spans 240 degrees
        // BUTT caps keep the 48 scale arcs from bulging into each other. The shared line paint
        // goes back to ROUND below, since the other designs rely on round caps.
        line.strokeWidth = r * 0.05f; line.strokeCap = Paint.Cap.BUTT
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        // Coloured scale: green -> yellow -> red along the arc.
        val segs = 48
        for (i in 0 until segs) {
            val f = i / (segs - 1f)
            line.color = Color.HSVToColor(floatArrayOf(130f * (1f - f), 0.85f, 0.95f))
            // Each slice is 0.6 degrees longer than its share so no hairline seams show between
            // slices.
            c.drawArc(oval, start + sweep * i / segs, sweep / segs + 0.6f, false, line)
        }
        line.strokeCap = Paint.Cap.ROUND
        // Ticks + numbers.
        val ticks = max * 5 / step   // five minor ticks per labelled `step`
        for (i in 0..ticks) {
            val f = i / ticks.toFloat()
            val a = Math.toRadians((start + sweep * f).toDouble())
            val big = i % 5 == 0
            val r1 = r * (if (big) 0.78f else 0.85f); val r2 = r * 0.90f
            line.strokeWidth = r * (if (big) 0.025f else 0.012f)
            line.color = if (big) WHITE else GREY
            c.drawLine(cx + cos(a).toFloat() * r1, cy + sin(a).toFloat() * r1,
                cx + cos(a).toFloat() * r2, cy + sin(a).toFloat() * r2, line)
            if (big) {
                val tickLabel = (i / 5 * step).toString()
                centred(c, tickLabel, cx + cos(a).toFloat() * r * 0.64f, cy + sin(a).toFloat() * r * 0.64f,
                    r * 0.13f, WHITE, semibold)
            }
        }
        // Title + needle + hub.
        centred(c, label, cx, cy + r * 0.32f, r * 0.10f, GREY, semibold)
        // Clamped so values outside 0..max pin the needle to the ends of the scale.
        val nf = (value / max).coerceIn(0f, 1f)
        val na = Math.toRadians((start + sweep * nf).toDouble())
        line.color = RED; line.strokeWidth = r * 0.03f
        // The needle extends 12% of r behind the hub as a tail.
        c.drawLine(cx - cos(na).toFloat() * r * 0.12f, cy - sin(na).toFloat() * r * 0.12f,
            cx + cos(na).toFloat() * r * 0.86f, cy + sin(na).toFloat() * r * 0.86f, line)
        fill.color = 0xFF2C2C30.toInt(); c.drawCircle(cx, cy, r * 0.09f, fill)
        fill.color = RED; c.drawCircle(cx, cy, r * 0.04f, fill)
    }

    private fun dashboard(c: Canvas, now: Calendar, w: Float, h: Float) {
        val s = secFrac(now)
        val m = now.get(Calendar.MINUTE) + s
        val hr = now.get(Calendar.HOUR) + m / 60f
        val wide = w >= h * 1.2f

        val (mx, my, mr) = if (wide) Triple(w * 0.36f, h * 0.52f, minOf(h * 0.44f, w * 0.30f))
            else Triple(w / 2f, h * 0.33f, minOf(w * 0.42f, h * 0.28f))
        val (hx, hy, hourR) = if (wide) Triple(w * 0.80f, h * 0.46f, minOf(h * 0.28f, w * 0.17f))
            else Triple(w / 2f, h * 0.74f, minOf(w * 0.30f, h * 0.20f))
        gauge(c, mx, my, mr, 60, 10, m, "MIN")
        gauge(c, hx, hy, hourR, 12, 2, hr, "HOUR")

        // Digital panel under the minute dial's hub.
        val t = time(now) + String.format(Locale.US, ":%02d", now.get(Calendar.SECOND))
        val pw = mr * 0.9f; val ph = mr * 0.22f
        val panel = RectF(mx - pw / 2, my + mr * 0.48f, mx + pw / 2, my + mr * 0.48f + ph)
        fill.color = 0xFF15161A.toInt(); c.drawRoundRect(panel, ph * 0.2f, ph * 0.2f, fill)
        line.strokeWidth = ph * 0.05f; line.color = 0xFF3A3B42.toInt()
        c.drawRoundRect(panel, ph * 0.2f, ph * 0.2f, line)
        centred(c, t, panel.centerX(), panel.centerY(),
            fitSize(t, condensed, pw * 0.86f, ph * 0.66f), WHITE, condensed)
        // Date caption near the hour dial.
        val date = String.format(Locale.ENGLISH, "%1\$ta %1\$te %1\$tb", now).uppercase(Locale.ENGLISH)
        centred(c, date, hx, hy + hourR * 0.75f, hourR * 0.16f, LAVENDER, semibold)
    }

    // ---- 17: progress bars - day, hour and minute fractions under a big time ----
    private fun progress(c: Canvas, now: Calendar, w: Float, h: Float) {
        val t = time(now)
        centred(c, t, w / 2, h * 0.22f, fitSize(t, bold, w * 0.6f, h * 0.22f), WHITE, bold)

        val s = secFrac(now)
        val m = (now.get(Calendar.MINUTE) + s) / 60f
        // The DAY bar uses HOUR_OF_DAY over 24, e.g. 18:00 shows 75%.
        val hr = (now.get(Calendar.HOUR_OF_DAY) + m) / 24f
        val bars = listOf(Triple("DAY", hr, intArrayOf(0xFFFFB020.toInt(), 0xFFFF4F9A.toInt())),
            Triple("HOUR", m, intArrayOf(0xFF00E5FF.toInt(), 0xFF7B61FF.toInt())),
            Triple("MINUTE", s, intArrayOf(0xFFB4FF39.toInt(), 0xFF00E5A0.toInt())))

        val barH = minOf(h * 0.07f, w * 0.05f)
        val x0 = w * 0.10f; val x1 = w * 0.90f
        val labelW = (x1 - x0) * 0.16f
        bars.forEachIndexed { i, (label, frac, grad) ->
            val y = h * (0.5f + i * 0.15f)
            centred(c, label, x0, y, barH * 0.55f, GREY, semibold, align = Paint.Align.LEFT)
            val bx0 = x0 + labelW; val bx1 = x1 - labelW * 0.9f
            val track = RectF(bx0, y - barH / 2, bx1, y + barH / 2)
            fill.color = 0xFF222228.toInt(); c.drawRoundRect(track, barH / 2, barH / 2, fill)
            val filled = bx0 + (bx1 - bx0) * frac.coerceIn(0f, 1f)
            // Very short fills are skipped, and drawn fills are at least barH wide so the rounded
            // ends keep their shape.
            if (filled > bx0 + barH * 0.2f) {
                // gradient fill clipped to the filled span
                fill.shader = LinearGradient(bx0, 0f, bx1, 0f, grad, null, Shader.TileMode.CLAMP)
                c.drawRoundRect(RectF(bx0, track.top, maxOf(filled, bx0 + barH), track.bottom),
                    barH / 2, barH / 2, fill)
                fill.shader = null
            }
            // The percentage is truncated, so 99.9% shows as 99.
            centred(c, "${(frac * 100).toInt()}%", x1, y, barH * 0.6f, WHITE, semibold, align = Paint.Align.RIGHT)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // fling = swipe the design.
        return gestures.onTouchEvent(e) || super.onTouchEvent(e)
    }


    /** Called with the new design after a swipe or a slideshow step. */
    var onDesignSwiped: ((Int) -> Unit)? = null

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is required, or the detector never sees the rest of the gesture.
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {  // tap goes to the click listener
            performClick(); return true
        }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent,
                             v: Float, vy: Float): Boolean {
            // With no start event dx is 0, so the 50 dp check below rejects the fling.
            val dx = e2.x - (e1?.x ?: e2.x)
            // The swipe must travel at least 50 dp horizontally.
            if (kotlin.math.abs(dx) < 50 * resources.displayMetrics.density) return false
            // Rejects flings that are more vertical than horizontal.
            if (kotlin.math.abs(v) < kotlin.math.abs(vy)) return false
            val dir = if (dx < 0) 1 else -1   // left=next, right=prev (flip if mirrored)
            // A negative scaleX means the view is drawn mirrored, so the swipe direction is
            // flipped to keep "left = next" as seen on screen.
            val mirror = if (scaleX < 0) -1 else 1
            val next = design + dir * mirror
            go(next, if (dir * mirror > 0) T_SLIDE_LEFT else T_SLIDE_RIGHT)
            return true
        }
    })

    /**
     * The tick runs only while attached, and detaching removes it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Start the repaint tick, aligned to the wall-clock second.
        post(tick)
    }
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    /** Change design with a transition. */
    private fun go(to: Int, type: Int) {
        // Captures the outgoing design before the setter changes it. The setter also wraps the
        // target, so design + 1 past 17 becomes 0.
        fromDesign = design
        transition = type
        transitionAt = System.currentTimeMillis()
        design = to
        onDesignSwiped?.invoke(design)
        postInvalidateOnAnimation()
    }



    override fun onDraw(c: Canvas) {
        c.drawColor(Color.BLACK)
        val now = phoneNow()
        val w = width.toFloat(); val h = height.toFloat()
        if (w < 10 || h < 10) return
        // Transition between fromDesign and design.
        val t = if (fromDesign < 0) 1f else
            ((System.currentTimeMillis() - transitionAt) / TRANSITION_MS.toFloat()).coerceIn(0f, 1f)
        if (t >= 1f) {
            // Once the transition ends the outgoing design is dropped, so later frames draw a
            // single design.
            fromDesign = -1
            drawDesign(c, design, now, w, h)
            // Smoothly-moving designs need a repaint ~30 fps to stay smooth.
            if (smooth && movesSmoothly(design)) postInvalidateDelayed(33)
            return
        }
        // Cosine ease: t = 0.25 gives about 0.146, t = 0.5 gives 0.5, and t = 1 gives 1.
        val e = (1f - cos(t * Math.PI).toFloat()) / 2f   // ease in/out
        when (transition) {
            T_ZOOM_IN -> {
                drawLayer(c, w, h, now, fromDesign, 1f - e, scale = 1f + 0.3f * e)
                drawLayer(c, w, h, now, design, e, scale = 0.6f + 0.4f * e)
            }
            T_ZOOM_OUT -> {
                drawLayer(c, w, h, now, fromDesign, 1f - e, scale = 1f - 0.4f * e)
                drawLayer(c, w, h, now, design, e, scale = 1.4f - 0.4f * e)
            }
            T_FADE_IN -> {
                drawLayer(c, w, h, now, fromDesign, 1f - e)
                drawLayer(c, w, h, now, design, e)
            }
            T_FADE_OUT -> {
                // Sequential fade: the old design fades out over the first half, then the new one
                // fades in. At t = 0.25 the old design is at alpha 0.5.
                drawLayer(c, w, h, now, if (t < 0.5f) fromDesign else design,
                    if (t < 0.5f) 1f - 2f * t else 2f * t - 1f)
            }
            T_SLIDE_LEFT -> {
                drawLayer(c, w, h, now, fromDesign, 1f, dx = -w * e)
                drawLayer(c, w, h, now, design, 1f, dx = w * (1f - e))
            }
            T_SLIDE_RIGHT -> {
                drawLayer(c, w, h, now, fromDesign, 1f, dx = w * e)
                drawLayer(c, w, h, now, design, 1f, dx = -w * (1f - e))
            }
            T_SLIDE_UP -> {
                drawLayer(c, w, h, now, fromDesign, 1f, dy = -h * e)
                drawLayer(c, w, h, now, design, 1f, dy = h * (1f - e))
            }
            else -> { // slide down
                drawLayer(c, w, h, now, fromDesign, 1f, dy = h * e)
                drawLayer(c, w, h, now, design, 1f, dy = -h * (1f - e))
            }
        }
        // Keeps requesting frames until t reaches 1.
        postInvalidateOnAnimation()
    }

    // Draw one design with alpha / translation / scale.
    private fun drawLayer(c: Canvas, w: Float, h: Float, now: Calendar, d: Int,
                          alpha: Float, dx: Float = 0f, dy: Float = 0f, scale: Float = 1f) {
        // Skips layers that would be practically invisible, avoiding an offscreen layer for
        // nothing.
        if (alpha <= 0.01f) return
        val save = c.saveLayerAlpha(0f, 0f, w, h, (255 * alpha).toInt().coerceIn(0, 255))
        c.translate(dx, dy)
        // Scales about the view centre after the translate, so zoom transitions grow or shrink in
        // place.
        c.scale(scale, scale, w / 2, h / 2)
        // Each layer is painted black first, so in the slide transitions the incoming design hides
        // whatever lies under it.
        c.drawColor(Color.BLACK)
        drawDesign(c, d, now, w, h)
        c.restoreToCount(save)
    }

    private fun drawDesign(c: Canvas, design: Int, now: Calendar, w: Float, h: Float) {
        when (design) {
            1 -> withDate(c, now) { r -> digitalSquare(c, now, r) }
            2 -> analogWide(c, now, RectF(0f, 0f, w, h))   // full screen
            3 -> bigDigits(c, now, w, h)
            4 -> withDate(c, now) { r -> analogRound(c, now, r, true) }
            5 -> withDate(c, now) { r -> analogSquare(c, now, r) }
            6 -> withCalendar(c, now)
            7 -> colourDigits(c, now, w, h)
            8 -> withDate(c, now) { r -> neonRings(c, now, r) }
            9 -> flipCards(c, now, w, h)
            10 -> words(c, now, w, h)
            11 -> sunArc(c, now, w, h)
            12 -> gradientTime(c, now, w, h)
            13 -> orbit(c, now, w, h)
            14 -> binary(c, now, w, h)
            15 -> ledSegments(c, now, w, h)
            16 -> dashboard(c, now, w, h)
            17 -> progress(c, now, w, h)
            else -> withDate(c, now) { r -> analogRound(c, now, r, false) }
        }
        // Resets the shared grey-out flag in case a design returned while it was still set.
        mono = false
    }

    // Rainbow hue for i of n, starting at 200 degrees (cyan-blue).
    private fun hue(i: Int, n: Int, sat: Float = 0.6f, v: Float = 1f): Int {
        // Hue starts at 200 degrees and wraps, e.g. i = 3, n = 12 gives 290.
        val h = ((i.toFloat() / n) * 360f + 200f) % 360f
        return Color.HSVToColor(floatArrayOf(h, sat, v))
    }

    // Digit colours for the colour digits design.
    private val DIGIT_COLOURS = intArrayOf(0xFFF49B5A.toInt(), 0xFF1060B0.toInt(), 0xFFE06C1E.toInt(), 0xFF1060B0.toInt())

    }
