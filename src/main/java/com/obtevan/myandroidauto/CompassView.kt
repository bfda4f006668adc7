/*
 * Draws a dash compass: a shaded ball holding an orthographic globe whose meridians, 5° ticks,
 * degree numbers and direction letters turn with the heading, pitch with slope and rotate against
 * roll. Below the ball it writes a heading line with optional slope and roll notes, and it can
 * show OBD speed and mileage figures in the top corners. Heading comes either from course() (a GPS
 * bearing while moving) or from the rotation-vector listener that followSensor() registers, and a
 * GPS course suppresses the sensor heading for 5 s. Each public setter stores a changed value and
 * requests a frame. onDraw steps three springs toward their targets and keeps requesting frames
 * until isMoving() reports them settled, while ensureGeometry rebuilds sizes, shaders and the
 * clip path only when the view size changes.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.view.WindowManager
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * Only the single-Context View constructor exists, so the view is built from code; XML inflation
 * needs the two-argument constructor.
 */
class CompassView(context: Context) : View(context) {

    var heading: Float? = null        // heading, deg; null = unknown
        set(v) {
            // Equal values are ignored, so repeated identical updates start no animation frames.
            if (field != v) {
                field = v
                // Clearing hasHeading on null makes the next real value snap the spring rather
                // than sweep from a stale angle. For example, if the heading is lost at 90 and
                // returns at 270, the dial jumps straight to 270.
                if (v == null) hasHeading = false
                else if (!hasHeading) { headingSpring.snapAngle(v); hasHeading = true }
                postInvalidateOnAnimation()    // start animating toward the new value
            }
        }

    /**
     * Ball centre in view pixels, computed by ensureGeometry from the width and the height left
     * above the text block.
     */
    private var cx = 0f
    private var cy = 0f
    /**
     * Outer radius including the rim band. It stays 0 until the first layout, and onDraw draws
     * nothing while it is at most 1.
     */
    private var r = 0f
    private var rBall = 0f            // inner ball radius (what the hairlines are clipped to)
    private var rRim = 0f
    /**
     * Height reserved at the bottom for the heading text, 22% of the view height.
     */
    private var textArea = 0f
    private var hasHeading = false        // the first value snaps the spring; later ones animate

    // OBD live corners. null = not shown; a redraw is requested only when a value changes.
    var obdSpeed: Int? = null
        set(v) {
            if (field != v) {
                field = v
                postInvalidateOnAnimation()
            }
        }

    var obdMileage: Int? = null
        set(v) {
            if (field != v) {
                field = v
                postInvalidateOnAnimation()
            }
        }

    // Corner numeral colours, set by the owner.
    var obdSpeedColour = Color.WHITE
        set(v) {
            if (field != v) {
                field = v
                postInvalidateOnAnimation()
            }
        }
    var obdMileageColour = Color.WHITE
        set(v) {
            if (field != v) {
                field = v
                postInvalidateOnAnimation()
            }
        }

    // Motion physics (see CompassPhysics).
    private val headingSpring = CompassPhysics.LiquidSpring(3.8f, 0.76f)
    /**
     * Slope and roll use the linear spring calls (isSettledLinear/stepLinear/snap), while the
     * heading uses the angle variants.
     */
    private val slopeSpring = CompassPhysics.LiquidSpring(4.4f, 0.68f)
    private val rollSpring = CompassPhysics.LiquidSpring(4.4f, 0.68f)
    /**
     * Uptime of the previous drawn frame. A value of 0 means no animation is in flight, so the
     * next onDraw uses a nominal 1/60 s step.
     */
    private var lastFrame = 0L

    /**
     * Pixels per dp; it is used only to keep the corner unit text at least 12 dp tall.
     */
    private val dp = resources.displayMetrics.density

    // Tilt, degrees: slope is signed pitch, roll is signed lean; null = unavailable.
    var slope: Float? = null
        set(v) {
            if (field != v) {
                field = v
                postInvalidateOnAnimation()
            }
        }
    var roll: Float? = null
        set(v) {
            if (field != v) {
                field = v
                postInvalidateOnAnimation()
            }
        }

    // Rotation-vector follower: publishes slope/roll when sensorTilt is on, and the
    // heading unless a GPS course arrived within the last 5 s.
    var sensorTilt = false   // publish slope/roll from the rotation vector
    /**
     * Mirrors whether the listener is registered, so followSensor() does nothing when asked for
     * the current state.
     */
    private var sensorOn = false
    /**
     * Records the elapsedRealtime of the last accepted GPS course. While it is 0, the sensor
     * heading applies except in the first 5 s after boot.
     */
    private var gpsAt = 0L
    private val sensorListener = object : SensorEventListener {
        // These matrices are reused for every event, so sensor callbacks allocate nothing.
        private val m = FloatArray(9)
        private val screen = FloatArray(9)
        override fun onSensorChanged(e: SensorEvent) {
            // Fills m as a row-major 3×3 matrix taking device coordinates to world coordinates (x
            // east, y north, z up).
            SensorManager.getRotationMatrixFromVector(m, e.values)
            // Remap into the screen frame for the current display rotation, then read the
            // tilt from the world-up row; when the phone stands upright the z component
            // gives the slope, otherwise the y component does.
            if (sensorTilt) {
                // If the display lookup throws, the natural orientation (0) is assumed.
                var dispRot = 0
                try {
                    dispRot = context.getSystemService(WindowManager::class.java)
                        .defaultDisplay.rotation
                } catch (ignored: Exception) {
                }
                // Axis pairs are chosen per display rotation so the remapped frame follows the
                // screen. At ROTATION_90, for example, screen x is device Y.
                val (axisX, axisY) = when (dispRot) {
                    Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                    Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                    Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                    else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
                }
                SensorManager.remapCoordinateSystem(m, axisX, axisY, screen)
                // Row 2 of the remapped matrix is world up expressed in screen axes.
                val ux = screen[6].toDouble()
                val uy = screen[7].toDouble()
                val uz = screen[8].toDouble()
                // When up lies mostly along screen y the phone stands upright, so the z component
                // measures pitch; otherwise the phone lies flatter and y does. Upright and level
                // gives up=(0,1,0) and slope asin(0)=0; flat and level gives up=(0,0,1) and also
                // 0.
                val top = if (Math.abs(uy) > Math.abs(uz)) uz else uy
                // The clamp keeps asin defined when float rounding pushes a component slightly
                // past ±1. For example, top=0.5 gives a slope of 30°.
                slope = Math.toDegrees(Math.asin(top.coerceIn(-1.0, 1.0))).toFloat()
                // X is negated, so an up vector leaning toward +x gives a negative roll.
                roll = Math.toDegrees(Math.asin((-ux).coerceIn(-1.0, 1.0))).toFloat()
            }
            // A fresh GPS course takes precedence over the sensor heading.
            if (SystemClock.elapsedRealtime() - gpsAt < 5_000) return
            // The unremapped matrix m is passed because deviceHeading applies the display rotation
            // itself.
            heading = deviceHeading(m)
        }

        override fun onAccuracyChanged(sensor: android.hardware.Sensor?, accuracy: Int) {}
    }

    /**
     * Out-parameters that CompassPhysics.project fills, reused so the draw loops allocate nothing
     * per point.
     */
    private val pt = CompassPhysics.SpherePoint()     // reusable projection out-param
    private val ptA = CompassPhysics.SpherePoint()
    private val ptB = CompassPhysics.SpherePoint()
    /**
     * Per-frame scratch for the notes, filled in order with slope then roll, so noteCount never
     * exceeds 2.
     */
    private val noteTexts = arrayOfNulls<String>(2)   // slope and roll notes
    private val noteColors = IntArray(2)

    // Paints for the globe instrument
    private val ball = Paint(Paint.ANTI_ALIAS_FLAG)                  // inner ball (orthographic globe)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rimInner = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF1B2127.toInt() }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = 0xFFAEC2D6.toInt() }
    private val equator = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = 0x80FFFFFF.toInt() }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; color = Color.WHITE }  // alpha & width by limb
    private val letters = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val numbers = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { textAlign = Paint.Align.CENTER; color = 0xFFEAF0F5.toInt() }
    private val vignette = Paint(Paint.ANTI_ALIAS_FLAG)
    private val meniscus = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }  // liquid surface + glass edge
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ORANGE; strokeCap = Paint.Cap.ROUND }  // centre up-line
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF9AA7B0.toInt(); textAlign = Paint.Align.CENTER }
    // OBD corner readouts: tabular figures keep the digits aligned as values change,
    // with the unit underneath.
    private val cornerBig = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); fontFeatureSettings = "tnum" }
    private val cornerUnit = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8FA0AE.toInt(); typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val levelMark = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; color = ORANGE }

    // (cx..shine) depend only on width/height — built when the size changes
    private var cachedW = -1
    private var cachedH = -1
    /**
     * Circle of radius rBall around (cx, cy), rebuilt with the geometry.
     */
    private val clipPath = Path()
    private val shineRect = RectF()
    /**
     * Scratch path reset and refilled for every latitude ring, meridian and the equator.
     */
    private val curvePath = Path()
    private val glyphMatrix = Matrix()
    /**
     * Row-major 3×3 values in the layout that Matrix.setValues expects.
     */
    private val matrixVals = FloatArray(9)         // glyph placement matrix values

    override fun onDetachedFromWindow() {
        lastFrame = 0L   // don't integrate stale time if drawing resumes after a detach
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Size is zero before layout.
        if (width <= 0 || height <= 0) return
        ensureGeometry(width, height)
        // ensureGeometry stops early for such a small r, so shaders and the clip path may be
        // unset.
        if (r <= 1f) return

        val now = SystemClock.uptimeMillis()
        // The step is clamped to 1–50 ms, so a 2 s stall advances the springs by only 0.05 s and
        // two frames in the same millisecond still move them.
        val dtSec = if (lastFrame == 0L) 1f / 60f
                    else (now - lastFrame).coerceIn(1L, 50L) / 1000f
        lastFrame = now

        // A settled spring is snapped exactly onto its target, so the shown value stops at the
        // target.
        heading?.let { target ->
            if (headingSpring.isSettledAngle(target)) headingSpring.snapAngle(target)
            else headingSpring.stepAngle(target, dtSec)
        }
        // A missing slope or roll targets 0, so the globe eases back to level when tilt is lost.
        val slopeTarget = slope ?: 0f
        if (slopeSpring.isSettledLinear(slopeTarget)) slopeSpring.snap(slopeTarget)
        else slopeSpring.stepLinear(slopeTarget, dtSec)
        val rollTarget = roll ?: 0f
        if (rollSpring.isSettledLinear(rollTarget)) rollSpring.snap(rollTarget)
        else rollSpring.stepLinear(rollTarget, dtSec)

        val shown = headingSpring.value
        val shownSlope = slopeSpring.value
        val shownRoll = rollSpring.value

        // Ball, rim and glass edge, then the clipped globe rotated by roll and pitched by slope.
        canvas.drawCircle(cx, cy, r, ball)                          // recessed instrument ball
        canvas.drawCircle(cx, cy, r - rRim / 2f, rim)               // rim band
        canvas.drawCircle(cx, cy, rBall, rimInner)                  // glass hairline, rim/face edge
        // The outer save holds the ball clip and the inner one holds roll. Restoring the inner one
        // keeps vignette, meniscus, up-line, level mark and shine upright but clipped; restoring
        // the outer one frees the text from the clip.
        canvas.save()
        canvas.clipPath(clipPath)                                   // face content stops at the rim
        canvas.save()
        canvas.rotate(-shownRoll, cx, cy)
        // Only the globe is clamped to ±60°, while the notes below still show the full animated
        // slope. cosP and sinP feed every projection of this frame.
        val pitchRad = Math.toRadians(shownSlope.coerceIn(-MAX_VISUAL_TILT, MAX_VISUAL_TILT).toDouble())
        val cosP = Math.cos(pitchRad)
        val sinP = Math.sin(pitchRad)
        drawGlobe(canvas, shown, cosP, sinP)
        drawEquatorRing(canvas, cosP, sinP)
        drawCompassScale(canvas, shown, cosP, sinP)
        canvas.restore()
        canvas.drawCircle(cx, cy, rBall, vignette)                  // depth towards the edge
        canvas.drawCircle(cx, cy, rBall - meniscus.strokeWidth * 0.7f, meniscus)  // liquid face
        // Fixed vertical line through the centre; its length of ±0.88·rBall must match lineFade in
        // ensureGeometry for the gradient to fit.
        canvas.drawLine(cx, cy - rBall * 0.88f, cx, cy + rBall * 0.88f, line)
        // Level meter: short tick at centre, green when both axes are level (0°)
        if (slope != null || roll != null) {
            // Rounded animated values are used, so green appears once both shown values round to 0
            // (for example 0.4° and -0.3°). An axis that is null counts as level.
            levelMark.color = if ((slope == null || Math.round(shownSlope) == 0) &&
                        (roll == null || Math.round(shownRoll) == 0)
                ) LEVEL_GREEN else ORANGE
            val half = rBall * 0.055f
            canvas.drawLine(cx - half, cy, cx + half, cy, levelMark)
        }
        canvas.drawOval(shineRect, shine)                           // gloss reflection
        canvas.restore()

        val wf = width.toFloat()
        val hf = height.toFloat()
        drawObdCorners(canvas, wf, hf)
        val hd: Float? = heading
        // Text sizes are capped by both the text block height and the width, so narrow views
        // shrink the text.
        big.textSize = min(textArea * 0.6f, wf * 0.12f)
        small.textSize = min(textArea * 0.3f, wf * 0.048f)
        // The baseline sits 30% of the text block above the bottom edge.
        val base = hf - textArea * 0.3f
        if (hd == null) {
            canvas.drawText("Heading appears once moving", cx, base, small)
        } else {
            // The double modulo keeps the result in 0..359. A spring value of -3 gives -3 % 360 =
            // -3, plus 360 = 357; 359.6 rounds to 360 and becomes 0.
            val deg = ((Math.round(shown) % 360) + 360) % 360
            // Slope and roll notes, stacked beside the heading.
            var noteCount = 0
            if (slope != null) {
                val slRounded = Math.round(shownSlope)
                // The grade is 100·tan(slope), so 5.7° shows as 10%. Descents print the negated
                // grade, so the sign lives only in the arrow.
                val grade = Math.round(100.0 * tan(Math.toRadians(shownSlope.toDouble()))).toInt()
                noteTexts[noteCount] = when {
                    slRounded > 0 -> "▲ ${slRounded}° ($grade%)"
                    slRounded < 0 -> "▼ ${-slRounded}° (${-grade}%)"
                    else -> "↕ 0° (0%)"
                }
                // The note colour follows the rounded sign: one colour for climbing, one for
                // descending, and green at 0.
                noteColors[noteCount] = if (slRounded > 0) 0xFFFFB300.toInt()       // climb
                    else if (slRounded < 0) 0xFF4FC3F7.toInt()                      // descent
                    else LEVEL_GREEN
                noteCount++
            }
            if (roll != null) {
                val roRounded = Math.round(shownRoll)
                noteTexts[noteCount] = when {
                    roRounded > 0 -> "⟳ ${roRounded}° R" // roll right
                    roRounded < 0 -> "⟲ ${-roRounded}° L" // roll left
                    else -> "↔ 0°"
                }
                noteColors[noteCount] = if (roRounded != 0) 0xFFCE93D8.toInt() else LEVEL_GREEN
                noteCount++
            }
            if (noteCount == 0) {
                canvas.drawText("$deg°  ${point(deg)}", cx, base, big)
            } else {
                // Heading shifted left; notes stacked to its right, the last on the baseline.
                val spread = min(0.44f * wf, r * 1.65f)
                canvas.drawText("$deg°  ${point(deg)}", cx - spread * 0.3f, base, big)
                val savedColor = small.color
                // Notes stack upward: the last one sits on the baseline and each earlier one 1.2
                // text sizes above it.
                for (i in 0 until noteCount) {
                    small.color = noteColors[i]
                    canvas.drawText(noteTexts[i]!!, cx + 0.66f * spread,
                        base - (noteCount - 1 - i) * small.textSize * 1.2f, small)
                }
                // The colour is restored because the same paint draws the placeholder message in
                // its default colour.
                small.color = savedColor
            }
        }

        // Keep ticking only while something still moves
        if (isMoving()) postInvalidateOnAnimation() else lastFrame = 0L
    }

    // OBD corners: live speed top-left, live mileage top-right, each a big numeral
    // with its unit underneath; a missing value is not drawn.
    private fun drawObdCorners(canvas: Canvas, w: Float, h: Float) {
        if (obdSpeed == null && obdMileage == null) return     // no OBD values → nothing shown
        // Padding is 3.5% of the width. colW is the free width between that padding and the ball's
        // left edge. With w=1000 and h=400: r≈146.6, so colW≈500-146.6-47.3≈306 and
        // sizeCap=min(96, 147)=96.
        val padX = w * 0.035f
        val colW = cx - r - 1.35f * padX
        // The corners are dropped when the gap is under 0.45·r, which happens on narrow views
        // where the ball fills the width.
        if (colW < r * 0.45f) return   // too little room beside the ball: drop the corners
        val sizeCap = min(0.24f * h, 0.48f * colW)              // numeral scales to the gap
        // Figures start level with the top of the ball but never closer than 4.5% of the height to
        // the top edge.
        val top = max(0.045f * h, cy - r * 0.92f)
        obdSpeed?.let { drawCornerFigure(canvas, it.toString(), "km/h", obdSpeedColour, padX, top, colW, sizeCap, Paint.Align.LEFT) }
        // Mileage mirrors speed, right-aligned at the right edge minus the padding.
        obdMileage?.let { drawCornerFigure(canvas, it.toString(), "km/L", obdMileageColour, w - padX, top, colW, sizeCap, Paint.Align.RIGHT) }
    }

    // One corner: big numeral shrunk to fit the column width, then the unit underneath
    // at a size tied to the numeral's cap but never below 12 dp.
    private fun drawCornerFigure(
        canvas: Canvas,
        value: String,
        unit: String,
        colour: Int,
        anchorX: Float,
        topY: Float,
        colW: Float,
        sizeCap: Float,
        numAlign: Paint.Align
    ) {
        cornerBig.textAlign = numAlign
        cornerBig.color = colour
        cornerBig.textSize = sizeCap
        val wanted = cornerBig.measureText(value)
        // An over-wide numeral is scaled down proportionally. If it measures 400 px at size 96 in
        // a 306 px column, its size becomes 96·306/400≈73.4. The wanted > 1 test avoids dividing
        // by a near-zero width.
        if (wanted > colW && wanted > 1f) cornerBig.textSize = colW / wanted * sizeCap
        // ascent() is negative, so this lowers the baseline by 85% of the ascent and puts the
        // glyph tops near topY.
        val numeralBaseline = topY - cornerBig.ascent() * 0.85f
        canvas.drawText(value, anchorX, numeralBaseline, cornerBig)
        cornerUnit.textAlign = numAlign
        // The unit size comes from sizeCap, not the shrunk size. For sizeCap 96 at density 2,
        // max(23.0, 24) gives 24 px.
        cornerUnit.textSize = max(0.24f * sizeCap, dp * 12f)
        // The unit baseline sits 1.25 unit sizes below the numeral baseline.
        canvas.drawText(unit, anchorX, numeralBaseline + cornerUnit.textSize * 1.25f, cornerUnit)
    }

    // Are the animations still moving something on screen?
    private fun isMoving(): Boolean =
        heading?.let { !headingSpring.isSettledAngle(it) } == true ||
        !slopeSpring.isSettledLinear(slope ?: 0f) ||
        !rollSpring.isSettledLinear(roll ?: 0f)

    // (Re)compute geometry paints/gradients/clip path for a new width×height
    private fun ensureGeometry(w: Int, h: Int) {
        // Geometry is rebuilt only on a size change, so per-frame draws reuse the shaders.
        if (w == cachedW && h == cachedH) return
        cachedW = w
        cachedH = h
        val wf = w.toFloat()
        val hf = h.toFloat()
        textArea = hf * 0.22f
        cx = wf / 2f
        // Centre above the bottom label block
        cy = (hf - textArea) * 0.52f
        // The radius is bounded by 42% of the width and 47% of the height above the text. With
        // w=1000 and h=400 it is min(420, 146.6)=146.6.
        r = min(wf * 0.42f, (hf - textArea) * 0.47f)
        // The cached size is already stored, so a too-small size is not retried until the size
        // changes.
        if (r <= 1f) return
        rRim = r * 0.055f           // rim band
        rBall = r - rRim            // inner ball where the hairlines live
        clipPath.reset()
        clipPath.addCircle(cx, cy, rBall, Path.Direction.CW)
        // Recessed ball, lit from above
        ball.shader = RadialGradient(
            cx, cy - rBall * 0.22f, rBall * 1.25f,
            intArrayOf(0xFF283038.toInt(), 0xFF0E1216.toInt(), 0xFF030406.toInt()),
            floatArrayOf(0f, 0.58f, 1f), Shader.TileMode.CLAMP
        )
        rim.strokeWidth = rRim
        rim.shader = LinearGradient(
            cx, cy - r, cx, cy + r,
            0xFF566370.toInt(), 0xFF12161A.toInt(), Shader.TileMode.CLAMP
        )
        // Hairline widths never drop below 1 px on small balls.
        rimInner.strokeWidth = max(1f, rBall * 0.008f)
        // Vignette: clear centre, darkening towards the edge for depth
        vignette.shader = RadialGradient(
            cx, cy, rBall,
            intArrayOf(0x00000000, 0x00000000, 0x55000000, 0xB8000000.toInt()),
            floatArrayOf(0f, 0.62f, 0.86f, 1f), Shader.TileMode.CLAMP
        )
        // Liquid face: highlight at the top, fainter below
        meniscus.strokeWidth = max(1f, rBall * 0.009f)
        meniscus.shader = LinearGradient(
            cx, cy - rBall, cx, cy + rBall,
            intArrayOf(0x42D8ECFF, 0x16B8D4F0, 0x24FFFFFF),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
        )
        line.strokeWidth = max(1.5f, rBall * 0.015f)
        levelMark.strokeWidth = max(1.4f, rBall * 0.013f)
        // Up-line fades out towards both ends
        val lineFade = 0.88f
        // The gradient spans exactly the drawn up-line (±0.88·rBall), so the faded ends coincide
        // with the line's ends.
        line.shader = LinearGradient(
            cx, cy - rBall * lineFade, cx, cy + rBall * lineFade,
            intArrayOf(0x30FF7A1A, ORANGE, ORANGE, 0x30FF7A1A),
            floatArrayOf(0f, 0.2f, 0.8f, 1f), Shader.TileMode.CLAMP
        )
        // Glass reflection crescent at the top of the face, fading downwards
        shineRect.set(cx - rBall * 0.72f, cy - rBall * 0.96f,
            cx + rBall * 0.72f, cy - rBall * 0.14f)
        shine.shader = LinearGradient(
            cx, cy - rBall, cx, cy - rBall * 0.18f,
            0x3CFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP
        )
    }

    // Orthographic globe graticule: the latitude rings, then meridians every 30°
    // turned with the heading; only the front hemisphere is drawn.
    private fun drawGlobe(canvas: Canvas, heading: Float, cosP: Double, sinP: Double) {
        // The stroke never drops below 0.8 px; latitude rings use alpha 46 and meridians a fainter
        // 34.
        grid.strokeWidth = max(0.8f, rBall * 0.0055f)
        grid.alpha = 46
        for (lat in LAT_RINGS) {
            val latRad = Math.toRadians(lat.toDouble())
            curvePath.reset()
            var px = 0f
            var py = 0f
            var pvz = 0f
            var has = false
            var open = false
            // There are 73 samples from -180° to 180° in 5° steps, closing each ring. The first
            // sample only seeds the previous point.
            for (step in 0..72) {
                CompassPhysics.project(Math.toRadians((step * 5 - 180).toDouble()), latRad, cosP, sinP, pt)
                // open records whether the path has a subpath to extend, so visible segments join
                // instead of restarting.
                if (has) open = appendVisibleSegment(px, py, pvz, pt.x, pt.y, pt.z, open)
                px = pt.x; py = pt.y; pvz = pt.z; has = true
            }
            canvas.drawPath(curvePath, grid)
        }
        grid.alpha = 34
        // Meridian longitudes are taken relative to the shown heading through angleDiff, so the
        // grid turns with the compass.
        for (lon in 0 until 360 step 30) {
            val lonRad = Math.toRadians(CompassPhysics.angleDiff(lon.toFloat(), heading).toDouble())
            curvePath.reset()
            var px = 0f
            var py = 0f
            var pvz = 0f
            var has = false
            var open = false
            // Samples run from -78° to 78° in 6° steps (27 points), so meridians stop short of the
            // poles.
            var lat = -78
            while (lat <= 78) {
                CompassPhysics.project(lonRad, Math.toRadians(lat.toDouble()), cosP, sinP, pt)
                if (has) open = appendVisibleSegment(px, py, pvz, pt.x, pt.y, pt.z, open)
                px = pt.x; py = pt.y; pvz = pt.z; has = true
                lat += 6
            }
            canvas.drawPath(curvePath, grid)
        }
    }

    /**
     * The equator takes no heading and has no horizon clipping; it samples only lon -90..90 in 3°
     * steps (61 points).
     */
    private fun drawEquatorRing(canvas: Canvas, cosP: Double, sinP: Double) {
        equator.strokeWidth = max(1f, rBall * 0.0075f)
        curvePath.reset()
        var lon = -90
        while (lon <= 90) {
            CompassPhysics.project(Math.toRadians(lon.toDouble()), 0.0, cosP, sinP, pt)
            // The unit sphere maps to pixels scaled by rBall, with y flipped because screen y
            // grows downward.
            val sx = cx + rBall * pt.x
            val sy = cy - rBall * pt.y
            if (lon == -90) curvePath.moveTo(sx, sy) else curvePath.lineTo(sx, sy)
            lon += 3
        }
        canvas.drawPath(curvePath, equator)
    }

    // Scale band: ticks every 5°, front hemisphere only. Numbers every 30°, compass
    // letters every 45°, each drawn in the sphere's local tangent frame.
    private fun drawCompassScale(canvas: Canvas, shown: Float, cosP: Double, sinP: Double) {
        // There are 72 azimuths at 5° spacing. Longitudes are relative to the shown heading, like
        // the meridians.
        for (az in 0 until 360 step 5) {
            val lonRad = Math.toRadians(CompassPhysics.angleDiff(az.toFloat(), shown).toDouble())
            CompassPhysics.project(lonRad, 0.0, cosP, sinP, pt)
            // Ticks whose centre lies at or behind this threshold are skipped entirely.
            if (pt.z <= 0.015f) continue      // exclusive clip at the hidden hemisphere
            val cardinal = az % 90 == 0
            // 90° multiples are cardinal. Multiples of 10° or 45° are major, so 45 and 20 are
            // major while 15 is minor.
            val major = az % 10 == 0 || az % 45 == 0
            val halfLatRad = if (cardinal) TICK_CARDINAL_RAD else if (major) TICK_MAJOR_RAD else TICK_MINOR_RAD
            CompassPhysics.project(lonRad, halfLatRad, cosP, sinP, ptA)
            CompassPhysics.project(lonRad, -halfLatRad, cosP, sinP, ptB)
            // Ticks crossing the horizon are clipped to it instead of being dropped.
            var ax = ptA.x; var ay = ptA.y
            var bx = ptB.x; var by = ptB.y
            if (ptA.z < 0f && ptB.z < 0f) continue
            if (ptA.z < 0f) {
                // Linear interpolation finds the z=0 crossing from B toward A. With zB=0.3 and
                // zA=-0.1, k=0.75, so A moves 75% of the way from B.
                val k = ptB.z / (ptB.z - ptA.z); ax = ptB.x + (ptA.x - ptB.x) * k; ay = ptB.y + (ptA.y - ptB.y) * k
            } else if (ptB.z < 0f) {
                val k = ptA.z / (ptA.z - ptB.z); bx = ptA.x + (ptB.x - ptA.x) * k; by = ptA.y + (ptB.y - ptA.y) * k
            }
            val limb = CompassPhysics.limbFactor(pt.z)
            tick.color = if (cardinal) ORANGE else if (major) Color.WHITE else 0xFFE4ECF2.toInt()
            tick.alpha = (255f * limb).toInt().coerceIn(0, 255)
            val baseWidth = if (cardinal) rBall * 0.017f else if (major) rBall * 0.013f else rBall * 0.0085f
            // Width scales from 45% of the base width at limb factor 0 to 100% at 1, and never
            // goes below 1 px.
            tick.strokeWidth = max(1f, baseWidth * (0.45f + 0.55f * limb))
            canvas.drawLine(cx + rBall * ax, cy - rBall * ay, cx + rBall * bx, cy - rBall * by, tick)
        }

        // Numbers are sized at 13.5% of rBall.
        numbers.textSize = rBall * 0.135f
        // Baseline offset that centres the text vertically on its anchor. Ascent -30 and descent 8
        // give an offset of 11.
        val numBaseline = -(numbers.ascent() + numbers.descent()) / 2f
        for (i in 0 until 12) {
            val az = i * 30
            val lonRad = Math.toRadians(CompassPhysics.angleDiff(az.toFloat(), shown).toDouble())
            // projectWithTangent also fills ex, ey, nx and ny, which drawSphereGlyph reads to
            // orient the text.
            CompassPhysics.projectWithTangent(lonRad, LAT_NUMBERS_RAD, cosP, sinP, pt)
            // Labels use a stricter threshold than ticks, so they vanish before reaching the
            // horizon.
            if (pt.z <= 0.05f) continue      // clips deep in limb
            numbers.alpha = (255f * CompassPhysics.limbFactor(pt.z)).toInt().coerceIn(0, 255)
            drawSphereGlyph(canvas, DEGREE_LABELS[i], numBaseline, numbers, pt)
        }
        for (i in 0 until 8) {
            val az = i * 45
            val lonRad = Math.toRadians(CompassPhysics.angleDiff(az.toFloat(), shown).toDouble())
            CompassPhysics.projectWithTangent(lonRad, LAT_LETTERS_RAD, cosP, sinP, pt)
            if (pt.z <= 0.05f) continue
            val cardinal = i % 2 == 0
            // Even indices are cardinal: they are larger and orange, while intercardinal letters
            // are white.
            letters.textSize = rBall * (if (cardinal) 0.27f else 0.185f)
            letters.color = if (cardinal) ORANGE else Color.WHITE
            letters.alpha = (255f * CompassPhysics.limbFactor(pt.z)).toInt().coerceIn(0, 255)
            // This is recomputed per letter because the text size differs between cardinal and
            // intercardinal letters.
            val letBaseline = -(letters.ascent() + letters.descent()) / 2f
            drawSphereGlyph(canvas, DIRECTIONS[i], letBaseline, letters, pt)
        }
    }

    // Draws centred text at p's surface point, oriented along the sphere's local
    // tangent frame; the position is baked into the matrix.
    private fun drawSphereGlyph(
        canvas: Canvas,
        text: String,
        baselineOffset: Float,
        paint: Paint,
        p: CompassPhysics.SpherePoint
    ) {
        // Columns: tangent (east) | up-away-from-hub.
        matrixVals[0] = p.ex; matrixVals[1] = -p.nx; matrixVals[2] = cx + rBall * p.x
        matrixVals[3] = -p.ey; matrixVals[4] = p.ny; matrixVals[5] = cy - rBall * p.y
        matrixVals[6] = 0f; matrixVals[7] = 0f; matrixVals[8] = 1f
        glyphMatrix.setValues(matrixVals)
        // save/restore keeps this glyph's transform from leaking to the next glyph.
        canvas.save()
        canvas.concat(glyphMatrix)
        canvas.drawText(text, 0f, baselineOffset, paint)
        canvas.restore()
    }

    // Appends the visible part of a segment to curvePath, clipping at the horizon
    // (z = 0) and pushing the crossing point out to the rim. Returns whether the
    // path is left open for the next segment to continue.
    private fun appendVisibleSegment(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        open: Boolean
    ): Boolean {
        if (az < 0f && bz < 0f) return false                     // wholly hidden
        if (az >= 0f && bz >= 0f) {                              // wholly visible
            if (!open) curvePath.moveTo(cx + rBall * ax, cy - rBall * ay)
            curvePath.lineTo(cx + rBall * bx, cy - rBall * by)
            return true
        }
        val denom = az - bz
        // t is where z crosses 0 between the endpoints. For az=0.2 and bz=-0.2, t=0.5. Nearly
        // equal z values fall back to the midpoint rather than dividing by about zero.
        val t = if (abs(denom) > 1e-6f) (az / denom).coerceIn(0f, 1f) else 0.5f
        var x = ax + (bx - ax) * t
        var y = ay + (by - ay) * t
        val len = hypot(x.toDouble(), y.toDouble()).toFloat()
        // The interpolated chord point lies inside the disc, so it is pushed out to unit length to
        // land on the rim.
        if (len > 1e-5f) { x /= len; y /= len }
        // Going from visible to hidden closes the run (false), so the next visible piece starts
        // with moveTo. Going from hidden to visible opens a fresh subpath at the rim that later
        // segments continue.
        return if (az >= 0f) {
            if (!open) curvePath.moveTo(cx + rBall * ax, cy - rBall * ay)
            curvePath.lineTo(cx + rBall * x, cy - rBall * y)      // visible piece ends at rim
            false
        } else {
            curvePath.moveTo(cx + rBall * x, cy - rBall * y)      // rear piece starts at rim
            curvePath.lineTo(cx + rBall * bx, cy - rBall * by)
            true
        }
    }

    // Heading (deg, clockwise from north) of a phone-to-world rotation matrix, taking
    // the display rotation into account.
    fun headingOf(r: FloatArray): Float = deviceHeading(r)

    /**
     * The rotation is read again here because headingOf() can be called without the listener.
     */
    private fun deviceHeading(r: FloatArray): Float {
        var rot = 0
        try {
            rot = context.getSystemService(WindowManager::class.java).defaultDisplay.rotation
        } catch (e: Exception) {
            // fall back to the natural rotation
        }
        // e is the screen's up direction in device axes for each display rotation (device +x at
        // ROTATION_90), transformed to world x/y.
        val e = when (rot) {
            Surface.ROTATION_90 -> deviceHeadingWorld(r, 1f, 0f, 0f)
            Surface.ROTATION_180 -> deviceHeadingWorld(r, 0f, -1f, 0f)
            Surface.ROTATION_270 -> deviceHeadingWorld(r, -1f, 0f, 0f)
            else -> deviceHeadingWorld(r, 0f, 1f, 0f)
        }
        val back = deviceHeadingWorld(r, 0f, 0f, -1f)
        // A stand-up phone points its BACK (-z) forward; pick the more horizontal axis.
        val f = if (back[0] * back[0] + back[1] * back[1] > e[0] * e[0] + e[1] * e[1]) back else e
        // atan2(east, north) gives degrees clockwise from north, and adding 360 then taking the
        // modulo maps -90 to 270.
        return ((Math.toDegrees(Math.atan2(f[0].toDouble(), f[1].toDouble())) + 360.0) % 360.0).toFloat()
    }

    fun course(bearing: Float?, speedKmh: Float) {
        // Below 5 km/h, or with no bearing, neither the heading nor the GPS hold changes.
        if (bearing != null && speedKmh >= 5f) {
            // Stamping the time blocks sensor headings for the next 5 s.
            gpsAt = SystemClock.elapsedRealtime()
            heading = bearing
        }
        // below 5 km/h keep the last heading instead of chasing GPS wander
    }

    // Start or stop following the rotation-vector sensor.
    fun followSensor(on: Boolean) {
        // Asking for the current state is a no-op, so the listener is never registered twice.
        if (on == sensorOn) return
        // Without a sensor manager or rotation-vector sensor, sensorOn stays unchanged, so a later
        // call tries again.
        val sm = context.getSystemService(SensorManager::class.java) ?: return
        val s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        sensorOn = on
        if (on) sm.registerListener(sensorListener, s, SensorManager.SENSOR_DELAY_UI)
        else sm.unregisterListener(sensorListener)
    }

    /**
     * Adding 22 rounds to the nearest 45° sector. 22 gives index 0 (N), 23 gives 1 (NE), and 338
     * wraps to 0 (N); deg must be in 0..359.
     */
    private fun point(deg: Int) = DIRECTIONS[((deg + 22) % 360) / 45]

    private companion object {
        // World-frame x/y components of the device vector (x, y, z).
        private fun deviceHeadingWorld(r: FloatArray, x: Float, y: Float, z: Float): FloatArray =
            floatArrayOf(
                r[0] * x + r[1] * y + r[2] * z,
                r[3] * x + r[4] * y + r[5] * z
            )

        /**
         * Orange marks cardinal ticks and letters, the up-line, and the level mark when not level.
         */
        const val ORANGE = 0xFFFF7A1A.toInt() // north / cardinal accent
        const val LEVEL_GREEN = 0xFF00E5A0.toInt() // level meter at 0°

        val DIRECTIONS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

        // Slope shown on the globe is clamped to ±60°.
        private const val MAX_VISUAL_TILT = 60f

        // Latitude rings drawn on the globe.
        val LAT_RINGS = intArrayOf(-78, -60, -30, 30, 60, 78)

        // Tick half-lengths, as latitude.
        val TICK_CARDINAL_RAD = Math.toRadians(6.5)
        val TICK_MAJOR_RAD = Math.toRadians(5.2)
        val TICK_MINOR_RAD = Math.toRadians(2.7)
        // Latitudes of the letter row and the degree-number row.
        val LAT_LETTERS_RAD = Math.toRadians(17.0)
        val LAT_NUMBERS_RAD = Math.toRadians(-16.0)
        /**
         * The labels "0" to "330" are built once, so drawing creates no strings per frame.
         */
        val DEGREE_LABELS = Array(12) { (it * 30).toString() }
    }
}
