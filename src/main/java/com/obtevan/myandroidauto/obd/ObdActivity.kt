/*
 * Shows live OBD readings full screen as a grid of tiles, with a status chip and a button bar that
 * dim when not touched. onCreate builds the fixed views once. Each refresh reads
 * session?.obdJson(), updates the chip, and shows either a message or the grid. It calls build
 * only when tilesKey changes, then writes each tile's value, colour and dial. build fills the
 * parallel lists values, labels, units and dials, and sets tileW, tileH and beside; size reads all
 * of them. Clearing tilesKey to "" forces a rebuild on the next refresh.
 */
package com.obtevan.myandroidauto.obd

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obtevan.myandroidauto.AnalogDial
import com.obtevan.myandroidauto.LinkedActivity
import com.obtevan.myandroidauto.MainActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.StatusBar
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class ObdActivity : LinkedActivity() {

    private lateinit var grid: LinearLayout
    private lateinit var message: TextView
    private lateinit var status: TextView
    private lateinit var hudButton: TextView
    private lateinit var rotationButton: TextView
    /**
     * Created near the end of onCreate, after the bar exists, so every use goes through ?. .
     */
    private var statusBar: StatusBar? = null
    /**
     * Set by build when a tile is wider than tall; both build and size then put the value and unit
     * on one line.
     */
    private var beside = false
    /**
     * Tile size in pixels, computed by build; size does nothing while either is no more than the
     * 16dp of tile padding.
     */
    private var tileH = 0
    private var tileW = 0
    private lateinit var bar: LinearLayout
    private var webButton: TextView? = null
    /**
     * elapsedRealtime of the last tap; fade compares the current time against it.
     */
    private var buttonsAt = 0L
    /**
     * Tile ids, HUD flag and grid size from the last build; refresh rebuilds when its new key
     * differs.
     */
    private var tilesKey = ""
    private var lastBeepAt = 0L
    /**
     * Parallel lists where index i is tile i. dials holds null for tiles without a dial so that
     * the indexes stay aligned.
     */
    private val values = ArrayList<TextView>()
    private val labels = ArrayList<TextView>()
    private val units = ArrayList<TextView>()
    private val dials = ArrayList<AnalogDial?>()

    /**
     * Looked up on each access; hud and rotation read and write through it, so their values
     * persist across launches.
     */
    private val prefs: SharedPreferences
        get() = getSharedPreferences("obd", MODE_PRIVATE)

    private var hud: Boolean
        get() = prefs.getBoolean("screenHud", false)
        set(v) = prefs.edit().putBoolean("screenHud", v).apply()

    /**
     * 0 is automatic, 1 landscape, 2 portrait; any other stored value is treated as automatic.
     */
    private var rotation: Int
        get() = prefs.getInt("screenRotation", 0)
        set(v) = prefs.edit().putInt("screenRotation", v).apply()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val dp = resources.displayMetrics.density
        val root = android.widget.FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)

        grid = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding((6 * dp).toInt(), (6 * dp).toInt(), (6 * dp).toInt(), (6 * dp).toInt())
        }
        // The grid and the message both fill the root; refresh makes exactly one of them visible.
        root.addView(grid, android.widget.FrameLayout.LayoutParams(-1, -1))

        message = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.GRAY)
            textSize = 20f
            setPadding((24 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())
            visibility = View.GONE
        }
        root.addView(message, android.widget.FrameLayout.LayoutParams(-1, -1))

        status = TextView(this).apply {
            background = chip(dp)
            textSize = 12f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            maxWidth = (260 * dp).toInt()
            setPadding((10 * dp).toInt(), (4 * dp).toInt(), (10 * dp).toInt(), (4 * dp).toInt())
            // A tap on the chip connects or disconnects.
            setOnClickListener { touched(); connectOrDisconnect() }
        }
        root.addView(status, android.widget.FrameLayout.LayoutParams(
            -2, -2, Gravity.START or Gravity.TOP
        ).apply { setMargins((8 * dp).toInt(), (56 * dp).toInt(), 0, 0) })

        bar = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = chip(dp)
            setPadding((4 * dp).toInt(), 0, (4 * dp).toInt(), 0)
        }
        // Clearing tilesKey makes the next refresh rebuild the tiles with HUD colours and dials.
        hudButton = textButton(dp, "HUD") { hud = !hud; tilesKey = ""; refresh() }
        rotationButton = textButton(dp, "") {
            // Cycles 0 → 1 → 2 → 0, so from portrait (2) the next tap returns to automatic.
            rotation = (rotation + 1) % 3
            applyRotation()
        }
        bar.addView(hudButton)
        bar.addView(rotationButton)
        bar.addView(iconButton(dp, R.drawable.ic_tune, R.string.obd_monitor_button) {
            // The picker's callback clears tilesKey so that the newly chosen monitors get fresh
            // tiles.
            ObdMonitorPicker.show(this) { tilesKey = ""; refresh() }
        })
        bar.addView(iconButton(dp, R.drawable.ic_settings, R.string.obd_screen_settings) {
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, with the obdSettings
            // extra set, rather than stacking a new one.
            startActivity(Intent(this, MainActivity::class.java).putExtra("obdSettings", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        })
        bar.addView(iconButton(dp, R.drawable.ic_link, R.string.obd_screen_adapters) {
            chooseAdapter()
        })
        // Close: back to the main screen.
        bar.addView(textButton(dp, "✕") {
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }.apply { textSize = 20f; contentDescription = getString(R.string.obd_screen_close) })
        root.addView(bar, android.widget.FrameLayout.LayoutParams(
            -2, -2, Gravity.END or Gravity.TOP
        ).apply { setMargins(0, (8 * dp).toInt(), (8 * dp).toInt(), 0) })

        // Its last lambda connects or disconnects; the one before it does nothing.
        statusBar = StatusBar(root, bar, {}) { connectOrDisconnect() }

        root.setOnClickListener { touched() }
        grid.setOnClickListener { touched() }
        setContentView(root)
        // Rebuild the tiles whenever the grid's size changes.
        grid.addOnLayoutChangeListener { _, left, top, right, bottom, ol, ot, or, ob ->
            if (right - left != or - ol || bottom - top != ob - ot)
                // Posting lets the current layout pass finish first, so build reads the grid's new
                // width and height.
                grid.post { tilesKey = ""; refresh() }
        }
        // applyRotation and touched need rotationButton, status, bar and statusBar, so they run
        // only after all are created.
        applyRotation()
        touched()
    }

    /**
     * A pill shape: the 100dp radius exceeds half of any button height here, and the fill is about
     * 80% opaque.
     */
    private fun chip(dp: Float) = android.graphics.drawable.GradientDrawable().apply {
        cornerRadius = 100 * dp
        setColor(0xCC1A1F26.toInt())
    }

    override fun onResume() {
        super.onResume()
        // showing is @Volatile, so code off the main thread sees the change.
        showing = true
        hideBars()
    }

    override fun onPause() {
        showing = false
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideBars()
    }

    // Immersive full screen, drawn into the display cutout too.
    @Suppress("DEPRECATION")
    private fun hideBars() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // layoutInDisplayCutoutMode exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28) {
            window.attributes = window.attributes.also {
                it.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    // Applies the saved orientation choice and labels its button.
    private fun applyRotation() {
        requestedOrientation = when (rotation) {
            1 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            2 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        rotationButton.text = getString(
            when (rotation) {
                1 -> R.string.obd_rotation_landscape
                2 -> R.string.obd_rotation_portrait
                else -> R.string.obd_rotation_auto
            }
        )
    }

    // Any tap brings the buttons back; they dim again after six seconds.
    private fun touched() {
        buttonsAt = SystemClock.elapsedRealtime()
        statusBar?.touched()
        fade()
    }

    override fun onDestroy() {
        statusBar?.stop()
        super.onDestroy()
    }

    private fun fade() {
        // fade runs only from touched and refresh. Six seconds after a tap, the next refresh drops
        // both to 0.25; while fresh they are 0.6 in HUD mode, else 1.
        val fresh = SystemClock.elapsedRealtime() - buttonsAt < 6_000
        val on = if (!fresh) 0.25f else if (hud) 0.6f else 1f
        status.alpha = on
        bar.alpha = on
    }

    private fun textButton(dp: Float, text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(0xFFCCCCCC.toInt())
        gravity = Gravity.CENTER
        minHeight = (44 * dp).toInt()
        setPadding((10 * dp).toInt(), 0, (10 * dp).toInt(), 0)
        // Every button first calls touched, so pressing it also brings the bar back to full alpha.
        setOnClickListener { touched(); onClick() }
    }

    private fun iconButton(dp: Float, icon: Int, label: Int, onClick: () -> Unit) = ImageButton(this).apply {
        setImageResource(icon)
        setColorFilter(0xFFCCCCCC.toInt())
        setBackgroundResource(android.R.drawable.list_selector_background)
        background = null
        contentDescription = getString(label)
        setPadding((10 * dp).toInt(), (10 * dp).toInt(), (10 * dp).toInt(), (10 * dp).toInt())
        scaleType = ImageView.ScaleType.FIT_CENTER
        // A fixed 44dp square, the same height as textButton's minimum.
        layoutParams = LinearLayout.LayoutParams((44 * dp).toInt(), (44 * dp).toInt())
        setOnClickListener { touched(); onClick() }
    }

    // Starts or stops the OBD link, or picks an adapter first when none is chosen.
    private fun connectOrDisconnect() {
        // `return chooseAdapter()` opens the picker and ends here; nothing is started without a
        // target.
        if (ObdLink.target(this).isEmpty()) return chooseAdapter()
        // With no session, or no obd in it, a tap does nothing.
        val obd = session?.obd ?: return
        if (obd.isRunning()) obd.stop() else obd.start()
        refresh()
    }

    private fun chooseAdapter() {
        // REQUEST_BLUETOOTH is passed so that onRequestPermissionsResult can tell this picker's
        // permission answer apart.
        ObdAdapterPicker(this, REQUEST_BLUETOOTH) {
            session?.obd?.restart(); refresh()
        }.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_BLUETOOTH) {
            // Restart the link and go back through the picker after the permission answer.
            session?.obd?.restart()
            chooseAdapter()
        }
    }

    private fun hudBrightness() {
        // Full brightness in HUD mode, the system's brightness otherwise.
        val want = if (hud) 1f else -1f
        // Comparing first avoids reassigning window attributes on every refresh; -1 hands
        // brightness back to the system.
        if (window.attributes.screenBrightness != want) window.attributes = window.attributes.also {
            it.screenBrightness = want
        }
    }

    override fun refresh() {
        val obd = session?.obdJson()
        showStatus(obd)
        statusBar?.hud = hud
        statusBar?.show(session)
        hudButton.setTextColor(if (hud) 0xFF00E5A0.toInt() else 0xFFCCCCCC.toInt())
        // A scaleX of -1 mirrors the whole grid left to right.
        grid.scaleX = if (hud) -1f else 1f
        // Only shown on screens at least 600dp wide.
        webButton?.visibility = if (resources.configuration.screenWidthDp >= 600) View.VISIBLE else View.GONE
        hudBrightness()

        val tiles = obd?.optJSONArray("tiles")
        // Checked in order: no JSON gives "starting", no adapter gives "no adapter", no tiles
        // gives "no readings"; only when all pass is text null and the grid shown.
        val text = when {
            obd == null -> getString(R.string.obd_screen_starting)
            !obd.optBoolean("adapter") -> getString(R.string.obd_screen_no_adapter)
            tiles == null || tiles.length() == 0 -> getString(R.string.obd_screen_no_readings)
            else -> null
        }
        message.visibility = if (text != null) View.VISIBLE else View.GONE
        grid.visibility = if (text == null) View.VISIBLE else View.GONE
        fade()
        if (text != null) { message.text = text; return }
        // Getting here means text is null, which the when above allows only when tiles is non-null
        // and non-empty.
        tiles!!
        val n = tiles.length()

        // For example "a,b|false|1000x600": a change in the monitors, the HUD flag or the grid
        // size gives a new key.
        val key = (0 until n).joinToString(",") { tiles.getJSONObject(it).optString("id") } +
            "|$hud|${grid.width}x${grid.height}"
        // Before the first layout the width is 0 and nothing is built; values is then empty, and
        // getOrNull below skips every tile.
        if (key != tilesKey && grid.width > 0) { tilesKey = key; build(tiles) }

        for (i in 0 until n) {
            val t = tiles.getJSONObject(i)
            // A missing value shows "--". With 0 decimals, 87.6 rounds to "88". With 1 decimal,
            // 12.34 gives "12.3", with a dot because of Locale.US.
            val shown = when {
                !t.has("value") -> "--"
                t.optInt("decimals") == 0 -> Math.round(t.getDouble("value")).toString()
                else -> "%.${t.optInt("decimals")}f".format(Locale.US, t.getDouble("value"))
            }
            val value = values.getOrNull(i) ?: continue
            // Text is refitted only when it changes, so the measuring in size is skipped for an
            // unchanged value.
            if (value.text.toString() != shown) {
                value.text = shown
                size(i) // refit the text to the new value
            }
            // Grey when there is no value; otherwise the tile's own colour, or white when that
            // colour is 0 or absent.
            val colour = if (!t.has("value")) STALE
                else t.optInt("colour").takeIf { it != 0 } ?: Color.WHITE
            if (value.currentTextColor != colour) value.setTextColor(colour)

            // A tile without a value passes null to its dial.
            dials.getOrNull(i)?.show(
                if (t.has("value")) t.getDouble("value") else null,
                colour, t.optInt("limit"), t.optString("style")
            )
        }

        // With a single tile, beep when its limit is breached, at most every three seconds.
        if (n == 1 && obd!!.optBoolean("beep", true)) {
            val t = tiles.getJSONObject(0)
            val now = SystemClock.elapsedRealtime()
            // lastBeepAt advances only when a beep sounds, so a limit that stays breached beeps
            // again every 3000 ms.
            if (t.optBoolean("breached") && now - lastBeepAt >= 3_000) {
                lastBeepAt = now
                // The two speed ids get the speed beep; any other single tile gets the mileage
                // beep.
                if (t.optString("id") in listOf(ObdParams.SPEED.id, ObdParams.SPEED_DIAL.id))
                    Beeper.speed() else Beeper.mileage()
            }
        }
    }

    private fun showStatus(obd: JSONObject?) {
        val raw = obd?.optString("status") ?: ""
        // "connected, waiting…" is tested before the exact "connected". "not connected (timeout)"
        // loses its prefix, spaces and brackets and becomes "timeout". Any other non-empty text is
        // shown as is, in amber.
        val (text, colour) = when {
            obd == null || !obd.optBoolean("adapter") ->
                getString(R.string.obd_screen_chip_none) to 0xFF888888.toInt()
            raw.startsWith("connected, waiting") ->
                getString(R.string.obd_screen_chip_waiting) to 0xFFFFB74D.toInt()
            raw == "connected" ->
                "● ${obd.optString("label")}" to 0xFF00E5A0.toInt()
            raw.startsWith("not connected") ->
                getString(R.string.obd_screen_chip_failed, raw.removePrefix("not connected").trim(' ', '(', ')', ',')) to 0xFFFF5252.toInt()
            raw.isEmpty() ->
                getString(R.string.obd_screen_chip_off) to 0xFF888888.toInt()
            else -> raw to 0xFFFFB74D.toInt()
        }
        // Writing only on change avoids setting identical text and colour on every refresh.
        if (status.text.toString() != text) status.text = text
        if (status.currentTextColor != colour) status.setTextColor(colour)
    }

    private fun build(tiles: JSONArray) {
        // Clearing all four lists keeps their indexes matched to the new tiles.
        grid.removeAllViews()
        values.clear()
        labels.clear()
        units.clear()
        dials.clear()
        val n = tiles.length()
        val dp = resources.displayMetrics.density
        val gap = (6 * dp).toInt()

        // Columns follow the grid's shape: more of them when it is wider than tall.
        val w = grid.width - grid.paddingLeft - grid.paddingRight
        val h = grid.height - grid.paddingTop - grid.paddingBottom
        val wide = w > h
        // For example, 3 tiles give 2 columns. 5 in a wide grid give 3. 9 in a wide grid give
        // ceil(√9) + 1 = 4. coerceAtMost keeps the column count at or below the tile count.
        val cols = when {
            n == 1 -> 1
            n == 2 -> if (wide) 2 else 1
            n <= 4 -> 2
            n <= 6 -> if (wide) 3 else 2
            else -> {
                val base = ceil(sqrt(n.toDouble())).toInt()
                if (wide) base + 1 else base
            }
        }.coerceAtMost(n)
        // Rounds up: 5 tiles in 3 columns need 2 rows.
        val rows = (n + cols - 1) / cols

        // With w = 1000 and gap = 12 (6dp at density 2), 3 columns give (1000 − 24) / 3 = 325 px
        // each.
        tileW = (w - (cols - 1) * gap) / cols
        tileH = (h - (rows - 1) * gap) / rows
        beside = tileW > tileH

        var i = 0
        for (r in 0 until rows) {
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
            }
            // Height 0 with weight 1 makes all rows share the grid's height equally.
            grid.addView(row, android.widget.LinearLayout.LayoutParams(-1, 0, 1f).apply {
                if (r > 0) topMargin = gap
            })

            for (c in 0 until cols) {
                val lp = android.widget.LinearLayout.LayoutParams(0, -1, 1f).apply {
                    if (c > 0) leftMargin = gap
                }
                // Blank views fill the last row, so its tiles stay the same width as those above.
                if (i >= n) { row.addView(View(this), lp); continue }
                val t = tiles.getJSONObject(i++)

                val tile = android.widget.LinearLayout(this).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt())
                    background = GradientDrawable().apply {
                        cornerRadius = 16 * dp
                        setColor(if (hud) Color.BLACK else 0xFF101418.toInt())
                    }
                    // Tapping a tile brings the buttons back.
                    setOnClickListener { touched() }
                }

                val name = buildText(t.optString("name").uppercase(), if (hud) 0xFFE0E0E0.toInt() else 0xFF9AA4B2.toInt())
                val value = buildText("--", STALE, bold = true)
                val unit = buildText(t.optString("unit"), 0xFF00E5A0.toInt())

                val dial = if (AnalogDial.isDial(t.optString("id")))
                    AnalogDial(this, t.optString("id"), t.optString("name"), t.optString("unit"), hud)
                else null
                dials += dial

                // A dial fills its tile; otherwise the words go beside the number or stacked.
                if (dial != null) {
                    // A dial tile still gets name, value and unit views that are never added, so
                    // the lists stay aligned and size still runs on it.
                    tile.addView(dial, android.widget.LinearLayout.LayoutParams(-1, -1))
                } else if (beside) {
                    tile.addView(name)
                    tile.addView(android.widget.LinearLayout(this).apply {
                        orientation = android.widget.LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        // The number and the unit sit on a baseline rather than in the middle.
                        isBaselineAligned = true
                        addView(value)
                        addView(unit, android.widget.LinearLayout.LayoutParams(-2, -2).apply {
                            leftMargin = (6 * dp).toInt()
                        })
                    })
                } else {
                    tile.addView(name)
                    tile.addView(value)
                    tile.addView(unit)
                }

                labels += name; values += value; units += unit
                row.addView(tile, lp)
            }
        }

        // Runs after the loop, because size needs the tileW and tileH computed above.
        for (idx in values.indices) size(idx)
    }

    private fun buildText(text: String, colour: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        setTextColor(colour)
        gravity = Gravity.CENTER
        // No font padding, so the text can use the tile's whole height.
        includeFontPadding = false
        isSingleLine = true
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    // Fits a tile's text to the tile by measuring it at 100px.
    private fun size(i: Int) {
        // getOrNull covers calls made before build; labels and units share the same indexes.
        val value = values.getOrNull(i) ?: return
        val label = labels[i]
        val unit = units[i]
        val dp = resources.displayMetrics.density
        // 16dp is the tile's 8dp padding on each side.
        val innerW = tileW - 16 * dp
        val innerH = tileH - 16 * dp
        if (innerW <= 0 || innerH <= 0) return // not laid out yet; refresh() runs again after it is

        val paint = Paint()
        // Widths measured at 100px scale linearly: innerW × 100 / width. For example, a 300px
        // space and a 150px measured width allow 200px text.
        paint.textSize = 100f
        val labelW = paint.measureText(label.text.toString())
        val unitW = paint.measureText(unit.text.toString())

        paint.typeface = Typeface.DEFAULT_BOLD
        val valueW = paint.measureText(value.text.toString())

        // Beside, the value and the unit share one line; stacked, the three lines share the height.
        val need =
            if (beside) innerH / (LINE * 1.22f) to innerW * 100 / max(valueW + UNIT_BESIDE * unitW + 6 * dp, 1f)
            else innerH / (LINE * 1.44f) to innerW * 100 / max(valueW, 1f)
        // The smaller of the height and width limits wins, clamped to 20–400dp; for example,
        // limits of 250 and 200 px give 200.
        val v = min(need.first, need.second).coerceIn(20 * dp, 400 * dp)
        // The label is 22% of the value size, shrunk further if its text would overflow the width,
        // and clamped to 10–36dp.
        val l = min(v * 0.22f, innerW * 100 / max(labelW, 1f)).coerceIn(10 * dp, 36 * dp)

        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, v)
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, l)
        // Beside, the unit is a quarter of the value size, as the width term in need assumes;
        // stacked, it matches the label.
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (beside) v * UNIT_BESIDE else l)
    }

    companion object {
        /**
         * Line height as a multiple of text size, used by size to turn tile height into a text
         * size.
         */
        private const val LINE = 1.25f
        /**
         * Passed to ObdAdapterPicker and matched in onRequestPermissionsResult.
         */
        private const val REQUEST_BLUETOOTH = 42
        private const val UNIT_BESIDE = 0.25f
        /**
         * Grey for tiles that have no value yet, both before their first reading and when one is
         * missing.
         */
        private val STALE = 0xFF6B7280.toInt()

        /** True while this screen is in the foreground. */
        @Volatile
        var showing = false
    }
}
