/*
 * Puts two round status buttons, for the car and the OBD link, at the top-left of a FrameLayout,
 * and a "more" button at the top-right that reopens a bar view owned by the caller. show() turns a
 * CarSession's state into a colour and a blink flag for each button, and paint() applies them. A
 * main-thread tick every 500 ms flips the blink phase, repaints, and folds the bar back to the
 * more button after FOLD_MS without a touch. hud mode hides the row and the more button, and
 * stop() must be called to end the repeating tick.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.obtevan.myandroidauto.carlink.CarSession

class StatusBar(
    private val root: FrameLayout,
    private val bar: View,
    private val onCar: () -> Unit,
    private val onObd: () -> Unit
) {
    private val context: Context = root.context
    private val dp = context.resources.displayMetrics.density
    /**
     * The tick changes views, so it is posted on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The idle timer starts at construction, so an untouched bar folds shortly after FOLD_MS.
     */
    private var touchedAt = SystemClock.elapsedRealtime()
    private var blinkOn = true

    var hud = false
        set(value) {
            if (field == value) return
            field = value
            row.visibility = if (value) View.GONE else View.VISIBLE
            // While the bar is shown, the more button stays hidden whatever hud is; fold() applies
            // hud when the bar closes.
            if (bar.visibility != View.VISIBLE) more.visibility = if (value) View.GONE else View.VISIBLE
        }

    /**
     * Clicks go through round(), which calls touched() first, so any tap also opens the bar and
     * resets the idle timer.
     */
    val car = round(R.drawable.ic_car, context.getString(R.string.status_car)) { onCar() }
    val obd = round(R.drawable.ic_gauge, context.getString(R.string.status_obd)) { onObd() }
    private val more = round(R.drawable.ic_more, context.getString(R.string.status_more)) { open() }
        .apply {
            (background as GradientDrawable).setColor(0xCC1A1F26.toInt())
            visibility = View.GONE
        }
    /**
     * This exact grey means "off or unknown"; tint() relies on it to pick a white icon.
     */
    private var carColour = 0xFF888888.toInt()
    private var obdColour = 0xFF888888.toInt()
    private var carBlink = false
    private var obdBlink = false

    /**
     * This must come after car and obd, since property initialisers run in declaration order and
     * the row adds both.
     */
    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        val size = (40 * dp).toInt()
        addView(car, LinearLayout.LayoutParams(size, size))
        addView(obd, LinearLayout.LayoutParams(size, size).apply { leftMargin = (8 * dp).toInt() })
    }

    init {
        root.addView(row, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
            setMargins((8 * dp).toInt(), (8 * dp).toInt(), 0, 0)
        })
        root.addView(more, FrameLayout.LayoutParams((44 * dp).toInt(), (44 * dp).toInt(), Gravity.TOP or Gravity.END).apply {
            setMargins(0, (8 * dp).toInt(), (8 * dp).toInt(), 0)
        })
        // The lambda reads tick only when it runs; tick is initialised after this block, so
        // posting it directly here would pass null.
        handler.post { tick.run() }
    }

    private fun round(icon: Int, label: String, click: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF888888.toInt())
        }
        scaleType = ImageView.ScaleType.FIT_CENTER
        val pad = (9 * dp).toInt()
        setPadding(pad, pad, pad, pad)
        contentDescription = label
        setOnClickListener {
            touched()
            click()
        }
    }

    fun touched() {
        touchedAt = SystemClock.elapsedRealtime()
        if (bar.visibility != View.VISIBLE) open()
    }

    private fun open() {
        touchedAt = SystemClock.elapsedRealtime()
        bar.visibility = View.VISIBLE
        more.visibility = View.GONE
    }

    private fun fold() {
        bar.visibility = View.GONE
        more.visibility = if (hud) View.GONE else View.VISIBLE
    }

    fun show(session: CarSession?) {
        when {
            session == null -> {
                carColour = 0xFF888888.toInt()
                carBlink = false
            }
            session.isCarConnected() -> {
                carColour = GREEN
                carBlink = false
            }
            else -> {
                carColour = YELLOW
                carBlink = true
            }
        }
        val link = session?.obd
        // status is read only while the link runs; optString returns "" when the key is missing.
        val obdStatus = if (session != null && link?.isRunning() == true) session.obdJson().optString("status") else ""
        // OBD state: grey when stopped or without a status, green for "connected", red for
        // anything starting "not connected", and blinking yellow otherwise.
        when {
            link == null || !link.isRunning() -> {
                obdColour = 0xFF888888.toInt()
                obdBlink = false
            }
            obdStatus.isEmpty() -> {
                obdColour = 0xFF888888.toInt()
                obdBlink = false
            }
            obdStatus == "connected" -> {
                obdColour = GREEN
                obdBlink = false
            }
            obdStatus.startsWith("not connected") -> {
                obdColour = RED
                obdBlink = false
            }
            else -> {
                obdColour = YELLOW
                obdBlink = true
            }
        }
        paint()
    }

    private fun paint() {
        tint(car, carColour, carBlink)
        tint(obd, obdColour, obdBlink)
    }

    private fun tint(b: ImageButton, colour: Int, blink: Boolean) {
        (b.background as GradientDrawable).setColor(colour)
        // The grey background gets a white icon and coloured ones a black icon.
        b.imageTintList = ColorStateList.valueOf(if (colour == 0xFF888888.toInt()) Color.WHITE else Color.BLACK)
        // The blink phase flips every 500 ms, so a blinking button dims to .3 every other tick.
        b.alpha = if (blink && !blinkOn) .3f else 1f
    }

    /**
     * Without this the tick reposts itself forever.
     */
    fun stop() = handler.removeCallbacks(tick)

    // Toggles the blink phase every half second and folds the bar after it sits idle.
    private val tick = object : Runnable {
        override fun run() {
            blinkOn = !blinkOn
            paint()
            // Ticks are not aligned with touches, so the bar folds between 3 and 3.5 s after the
            // last touch.
            if (bar.visibility == View.VISIBLE && SystemClock.elapsedRealtime() - touchedAt > FOLD_MS) fold()
            handler.postDelayed(this, 500)
        }
    }

    companion object {
        private const val GREEN = 0xFF00E676.toInt()
        private const val YELLOW = 0xFFFFD600.toInt()
        private const val RED = 0xFFFF5252.toInt()
        const val FOLD_MS = 3000L
    }
}
