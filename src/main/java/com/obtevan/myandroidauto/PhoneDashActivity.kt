/*
 * Builds a phone dashboard of six rounded cards (audio, photos, map, OBD, compass, clock) in two
 * weighted rows and keeps them current from the car session. onCreate builds every card once,
 * wires each card to its full-screen activity and starts two handler loops. refresh, an override
 * of the base class, reads music, navigation, OBD and attitude data from session, decides which
 * cards are visible, reorders them through placeCards and fades idle play buttons; with no session
 * it only arranges the cards for the phone alone. OBD tiles rotate on obdTick, and showPhoto swaps
 * bitmaps between two stacked image views.
 */
package com.obtevan.myandroidauto

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarSession
import com.obtevan.myandroidauto.carlink.PhotoSource
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.TileMapView
import com.obtevan.myandroidauto.obd.ObdActivity
import java.util.Locale
import kotlin.random.Random

/**
 * Phone dashboard: a grid of cards that each open the matching full-screen
 * view (audio, photos, OBD, compass, clock); a tap on the map card maximises it.
 */
class PhoneDashActivity : LinkedActivity() {
    override val startsLink = false

    /**
     * Density is read lazily, on first use, because resources are only usable once the activity is
     * attached; Int.dp multiplies by it.
     */
    private val dp by lazy { resources.displayMetrics.density }
    private fun open(c: Class<*>) = startActivity(Intent(this, c))
    private fun opens(v: View, action: () -> Unit) = v.setOnClickListener { action() }

    private lateinit var title: TextView; private lateinit var artist: TextView
    private lateinit var playButton: ImageButton
    /**
     * photoFront is the index of the image view holding the photo on screen; showPhoto loads the
     * next bitmap into the other one and then flips it.
     */
    private lateinit var photos: Array<ImageView>; private var photoFront = 0
    /**
     * Starts at -1 before any photo has been shown; it is internal, so other classes in the module
     * can read and set it along with photosPaused.
     */
    internal var photoIndex = -1
    internal var photosPaused = false
    private lateinit var map: TileMapView
    private lateinit var compass: CompassView
    private lateinit var clock: ClockView
    /**
     * Set after the map has been centred once, so later refreshes leave a panned map alone unless
     * navigation is running.
     */
    private var followed = false
    private val photoTick = PhotoTick(this)

    /** True while the map card fills the screen. */
    private var mapMaximized = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val root = FrameLayout(this).apply { setBackgroundColor(BG) }
        val grid = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(8.dp(), 8.dp(), 8.dp(), 8.dp())
        }
        root.addView(grid, FrameLayout.LayoutParams(-1, -1))
        // Audio then Photos on top; Map, OBD, Compass and Clock below.
        val top = row(grid)
        val bottom = row(grid)
        // Kept in fields because placeCards later moves cards between these two rows.
        topRow = top; bottomRow = bottom
        audioBox = audioCard().also { top.addView(it, cell()) }
        opens(audioBox) { open(MusicActivity::class.java) }
        photosBox = photosCard().also { top.addView(it, cell()) }
        // photoIndex is coerced to 0, so the photos screen starts at the first photo while none
        // has been shown yet.
        opens(photosBox) { startActivity(Intent(this, PhotosActivity::class.java).putExtra(PhotosActivity.EXTRA_START, photoIndex.coerceAtLeast(0))) }
        mapBox = mapCard().also { bottom.addView(it, cell()) }
        obdBox = obdCardView().also { bottom.addView(it, cell()) }
        opens(obdBox) { open(ObdActivity::class.java) }
        compass = CompassView(this)
        compassBox = card(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK); addView(compass, FrameLayout.LayoutParams(-1, -1))
        }).also { bottom.addView(it, cell()) }
        opens(compassBox) { open(CompassActivity::class.java) }
        compass.setOnClickListener { open(CompassActivity::class.java) }
        clockBox = clockCard().also { bottom.addView(it, cell()) }
        opens(clockBox) { open(ClockActivity::class.java) }
        clock.setOnClickListener { open(ClockActivity::class.java) }
        // Remember the design chosen by swiping the clock.
        clock.onDesignSwiped = { d ->
            getSharedPreferences("clock", MODE_PRIVATE).edit().putInt("design", d).apply()
        }
        // Single tap maximises, again to restore; the touch still reaches the map.
        val tap = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { mapFull(!mapMaximized); return true }
        })
        // Returning false leaves the event unconsumed, so the map still pans and zooms while the
        // detector watches the same touches.
        map.setOnTouchListener { _, e -> tap.onTouchEvent(e); false }

        // Close button: restores the maximised map, otherwise leaves the dashboard.
        root.addView(TextView(this).apply {
            text = "✕"; textSize = 20f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x4D1A1F26); setStroke(1.dp(), 0x4DFFFFFF) }
            contentDescription = getString(R.string.close)
            setOnClickListener { if (mapMaximized) mapFull(false) else finish() }
        }, FrameLayout.LayoutParams(40.dp(), 40.dp(), Gravity.TOP or Gravity.END).apply {
            topMargin = 18.dp(); rightMargin = 18.dp()
        })
        setContentView(root)
        // Both loops start here and are removed again in onDestroy.
        handler.postDelayed(photoTick, 300)
        handler.postDelayed(obdTick, OBD_MS)
    }

    private lateinit var audioBox: View
    private lateinit var photosBox: View
    private lateinit var mapBox: View
    private lateinit var obdBox: View
    private lateinit var obdCard: LinearLayout
    private lateinit var obdName: TextView
    private lateinit var obdValue: TextView
    private lateinit var obdUnit: TextView
    private var obdIndex = 0
    /**
     * Dials are keyed by tile id and created only once per id, then shown or hidden as the tiles
     * rotate.
     */
    private val obdDials = HashMap<String, AnalogDial>()
    private lateinit var compassBox: View
    private lateinit var clockBox: View
    private lateinit var topRow: LinearLayout
    private lateinit var bottomRow: LinearLayout
    /** Last applied order — skip the rebuild when nothing changed. */
    private var placedOrder: List<String> = emptyList()

    /** Move the cards into the order chosen in the phone menu. */
    private fun placeCards() {
        // Every card is detached and re-added in the chosen order: the first two known keys go to
        // the top row and the rest to the bottom. For the order map, audio, clock, obd, photos,
        // compass, the map and audio sit on top. Unknown keys are dropped by the filter, and a
        // card whose key is absent stays detached.
        val order = CarSession.dashOrder(this)
        if (order == placedOrder) return
        placedOrder = order
        fun detach(v: View) { (v.parent as? LinearLayout)?.removeView(v) }
        mapOf("audio" to audioBox, "photos" to photosBox, "map" to mapBox,
            "obd" to obdBox, "compass" to compassBox, "clock" to clockBox).values.forEach { detach(it) }
        val all = mapOf("audio" to audioBox, "photos" to photosBox, "map" to mapBox,
            "obd" to obdBox, "compass" to compassBox, "clock" to clockBox)
        order.filter { it in all }.forEachIndexed { i, key ->
            (if (i < 2) topRow else bottomRow).addView(all.getValue(key), cell())
        }
    }

    private val obdTick: Runnable = object : Runnable {
        override fun run() {
            // Reposting before the early return keeps the loop alive while paused or with fewer
            // than two tiles, so rotation resumes by itself.
            handler.postDelayed(this, OBD_MS)
            val tiles = session?.obdJson()?.optJSONArray("tiles")
            val n = tiles?.length() ?: 0
            if (n < 2 || obdPaused) return
            obdIndex += 1
            showObd()
            // Hand over by sliding the values across, alternating sides.
            val dir = if (obdIndex % 2 == 0) 1f else -1f
            obdCard.translationX = obdCard.width * dir
            obdCard.animate().translationX(0f).setDuration(450).start()
        }
    }

    private fun showObd() {
        val tiles = session?.obdJson()?.optJSONArray("tiles")
        // With no tiles, any dial is hidden and the text views show the no-OBD message instead.
        if (tiles == null || tiles.length() == 0) {
            obdDials.values.forEach { it.visibility = View.GONE }
            listOf(obdName, obdValue, obdUnit).forEach { it.visibility = View.VISIBLE }
            obdName.text = getString(R.string.phone_dash_no_obd); obdValue.text = ""; obdUnit.text = ""
            return
        }
        // floorMod wraps the ever-growing obdIndex into range; with 3 tiles and obdIndex 4, tile 1
        // is shown.
        val t = tiles.getJSONObject(Math.floorMod(obdIndex, tiles.length()))
        obdName.text = t.optString("name").uppercase()
        obdValue.text = if (t.has("value")) {
            val d = t.optInt("decimals", 0)
            // Zero decimals rounds half up, so 12.5 becomes 13; with decimals 1, 12.345 is
            // formatted as 12.3. Locale.US keeps the decimal point a dot.
            if (d == 0) Math.round(t.optDouble("value")).toString() else String.format(Locale.US, "%.${d}f", t.optDouble("value"))
        } else "--"
        // A colour of 0 means no colour was given, and the value falls back to white.
        val colour = t.optInt("colour", 0).takeIf { it != 0 } ?: Color.WHITE
        obdValue.setTextColor(colour)
        obdUnit.text = t.optString("unit")
        // Gauge-style PIDs get the drawn dial instead of the big number.
        val id = t.optString("id")
        val isDial = AnalogDial.isDial(id)
        if (isDial && id !in obdDials) {
            obdDials[id] = AnalogDial(this, id, t.optString("name"), t.optString("unit"), false)
                .also { obdCard.addView(it, LinearLayout.LayoutParams(-1, -1)) }
        }
        // Only the dial for the current id stays visible; the text views are hidden while a dial
        // is showing and shown again for a plain tile.
        obdDials.forEach { (k, v) -> v.visibility = if (k == id) View.VISIBLE else View.GONE }
        listOf(obdName, obdValue, obdUnit).forEach {
            it.visibility = if (isDial) View.GONE else View.VISIBLE
        }
        if (isDial) obdDials[id]?.show(
            if (t.has("value")) t.optDouble("value") else null,
            colour, t.optInt("limit", 0), t.optString("style"))
    }

    /** Stops the OBD tiles rotating. */
    private var obdPaused = false
    private var touchedAt = 0L

    /** Maximise the map card over the whole grid, or restore the grid. */
    private fun mapFull(on: Boolean) {
        mapMaximized = on
        for (row in listOf(topRow, bottomRow)) {
            // When maximising, the row that does not hold the map is hidden and so are the map's
            // siblings, which lets the map take the full height and width. When restoring,
            // everything is made visible first.
            row.visibility = if (on && mapBox.parent != row) View.GONE else View.VISIBLE
            for (i in 0 until row.childCount) {
                val c = row.getChildAt(i)
                if (c != mapBox) c.visibility = if (on) View.GONE else View.VISIBLE
            }
        }
        // Restoring sets every card to VISIBLE, so refresh is needed to hide the cards the session
        // state rules out again, such as OBD or photos.
        if (!on) refresh()
    }

    /** Back collapses the maximised map rather than leaving the dashboard. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (mapMaximized) mapFull(false) else super.onBackPressed() }



    /** Round play/pause buttons at the bottom-right of cards, with their state.
     *  They fade out while left idle. */
    private val playButtons = ArrayList<Pair<ImageButton, () -> Boolean>>()

    /** Any touch reveals the buttons again. */
    override fun onUserInteraction() {
        super.onUserInteraction()
        // Recorded for the six-second idle check in refresh; it starts at 0, so the dashboard
        // counts as idle from its first refresh until a touch.
        touchedAt = SystemClock.elapsedRealtime()
        // Cancelling first stops a running fade from pulling the alpha back down.
        for ((b, _) in playButtons) { b.animate().cancel(); b.alpha = 1f }
    }

    private fun playButton(card: FrameLayout, playing: () -> Boolean, toggle: () -> Unit) {
        val b = ImageButton(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(10.dp(), 10.dp(), 10.dp(), 10.dp())
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0x661A1F26); setStroke(1.dp(), 0x66FFFFFF)
            }
            setImageResource(if (playing()) R.drawable.ic_pause else R.drawable.ic_play)
            // The icon is read back from playing() after the toggle, so it always shows the
            // resulting state.
            setOnClickListener { toggle(); setImageResource(if (playing()) R.drawable.ic_pause else R.drawable.ic_play) }
        }
        card.addView(b, FrameLayout.LayoutParams(44.dp(), 44.dp(), Gravity.BOTTOM or Gravity.END).apply {
            rightMargin = 10.dp(); bottomMargin = 10.dp()
        })
        // Registering the pair lets refresh update the icon and fade the button, and lets
        // onUserInteraction reveal it again.
        playButtons += b to playing
    }

    private fun row(parent: LinearLayout) = LinearLayout(this).also {
        it.orientation = LinearLayout.HORIZONTAL
        // Zero height with weight 1 splits the height evenly between the two rows; a hidden row
        // gives its share to the other.
        parent.addView(it, LinearLayout.LayoutParams(-1, 0, 1f))
    }
    /**
     * Zero width with weight 1 splits a row evenly among its visible cards, since GONE cards take
     * no space.
     */
    private fun cell() = LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(5.dp(), 5.dp(), 5.dp(), 5.dp()) }
    private fun card(v: View) = v.also {
        it.background = GradientDrawable().apply {
            cornerRadius = 18 * dp; setColor(CARD); setStroke(1.dp(), 0xFF2A3540.toInt())
        }
        // Clipping to the outline keeps child views inside the rounded corners of the card
        // background.
        it.clipToOutline = true
    }

    /** Round icon button; the big one is accent-coloured. */
    private fun roundButton(icon: Int, big: Boolean = false, onClick: () -> Unit) = ImageButton(this).apply {
        setImageResource(icon)
        scaleType = ImageView.ScaleType.FIT_CENTER
        val p = (if (big) 12 else 10).dp()
        setPadding(p, p, p, p)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(if (big) ACCENT else 0xFF2A3540.toInt())
        }
        setOnClickListener { onClick() }
    }

    /** Audio card: title/artist and the three music controls. */
    private fun audioCard(): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(14.dp(), 14.dp(), 14.dp(), 14.dp())
        }
        title = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 17f; maxLines = 2; gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        artist = TextView(this).apply {
            setTextColor(0xFF9AA4B2.toInt()); textSize = 13f; maxLines = 1; gravity = Gravity.CENTER
        }
        box.addView(title); box.addView(artist, LinearLayout.LayoutParams(-2, -2).apply { topMargin = 4.dp() })
        val controls = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        val square = 44.dp()
        controls.addView(roundButton(R.drawable.ic_prev) { session?.previous(); refresh() },
            LinearLayout.LayoutParams(square, square))
        playButton = roundButton(R.drawable.ic_play, big = true) {
            // Without a session the tap does nothing but refresh.
            session?.let { if (it.isPlaying()) it.pause() else it.resume() }; refresh()
        }
        controls.addView(playButton, LinearLayout.LayoutParams(56.dp(), 56.dp()).apply {
            leftMargin = 16.dp(); rightMargin = 16.dp()
        })
        controls.addView(roundButton(R.drawable.ic_next) { session?.next(); refresh() },
            LinearLayout.LayoutParams(square, square))
        box.addView(controls, LinearLayout.LayoutParams(-2, -2).apply { topMargin = 12.dp() })
        return card(box)
    }

    /** Photos card: two stacked image views for the transitions. */
    private fun photosCard(): View {
        val box = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        photos = Array(2) { ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Both views start fully transparent; showPhoto fades or slides in whichever one
            // receives the next bitmap.
            alpha = 0f
            box.addView(this, FrameLayout.LayoutParams(-1, -1))
        } }
        // Pause the slideshow without leaving the dashboard.
        playButton(box, { !photosPaused }) { photosPaused = !photosPaused }
        return card(box)
    }

    /** Map card; a single tap maximises it. */
    private fun mapCard(): View {
        map = TileMapView(this, null)
        return card(FrameLayout(this).apply { addView(map, FrameLayout.LayoutParams(-1, -1)) })
    }

    private fun obdCardView(): View {
        val c = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        obdCard = c
        obdName = TextView(this).apply {
            setTextColor(0xFF9AA4B2.toInt()); textSize = 14f; gravity = Gravity.CENTER
        }
        obdValue = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 44f; gravity = Gravity.CENTER
            setSingleLine(true)
            typeface = Typeface.DEFAULT_BOLD
        }
        obdUnit = TextView(this).apply {
            setTextColor(0xFF00E5A0.toInt()); textSize = 14f; gravity = Gravity.CENTER
        }
        c.addView(obdName); c.addView(obdValue); c.addView(obdUnit)
        return card(FrameLayout(this).apply {
            addView(c, FrameLayout.LayoutParams(-1, -1))
            playButton(this, { !obdPaused }) { obdPaused = !obdPaused }
        })
    }

    /** The clock card carries its own off/play button. */
    private fun clockCard(): View {
        val p = getSharedPreferences("clock", MODE_PRIVATE)
        // The slide interval comes from the car session settings.
        ClockView.slideMs = getSharedPreferences("carsession", MODE_PRIVATE)
            .getInt("clockSeconds", 5).coerceIn(2, 600) * 1000L
        clock = ClockView(this).apply {
            // Design, colour, smoothness and playing state are restored from the same preferences
            // the swipe callback and play button write.
            design = p.getInt("design", 0); white = p.getBoolean("white", false)
            smooth = p.getBoolean("smooth", false); playing = p.getBoolean("dashPlaying", true)
        }
        return card(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(clock, FrameLayout.LayoutParams(-1, -1))
            playButton(this, { clock.playing }) {
                clock.playing = !clock.playing
                // The new state is stored so the clock card reopens playing or stopped as it was
                // left.
                p.edit().putBoolean("dashPlaying", clock.playing).apply()
            }
        })
    }



    // === Shared card maintenance ===

    internal var photoLoading = false
    /** Each transition does a random thing: dissolve or slide,
     *  often with a shrink/zoom while it arrives. */
    internal fun showPhoto(bmp: Bitmap) {
        // outIv receives the new bitmap and animates in above inIv, which still shows the previous
        // photo.
        val outIv = photos[1 - photoFront]
        val inIv = photos[photoFront]
        // Any animation still running on the reused view is stopped, so the reset values below are
        // its starting point.
        outIv.animate().cancel()
        outIv.setImageBitmap(bmp)
        outIv.bringToFront()
        // bringToFront on the image would otherwise cover the play buttons.
        playButtons.forEach { it.first.bringToFront() } // buttons stay on top
        // The floor of 1 keeps slide offsets usable before the view has been laid out with a real
        // size.
        val w = outIv.width.toFloat().coerceAtLeast(1f)
        val h = outIv.height.toFloat().coerceAtLeast(1f)
        outIv.alpha = 0f; outIv.scaleX = 1f; outIv.scaleY = 1f
        outIv.translationX = 0f; outIv.translationY = 0f
        // nextInt(7) picks from 0 to 6; cases 3 to 6 start fully opaque off one edge and only
        // slide, while 0 to 2 fade in from transparent.
        when (Random.nextInt(7)) {
            0 -> { /* plain dissolve */ }
            1 -> { outIv.scaleX = 0.7f; outIv.scaleY = 0.7f }       // shrink + dissolve
            2 -> { outIv.scaleX = 1.3f; outIv.scaleY = 1.3f }       // zoom + dissolve
            3 -> { outIv.translationX = w; outIv.alpha = 1f }   // slide from right
            4 -> { outIv.translationX = -w; outIv.alpha = 1f }  // slide from left
            5 -> { outIv.translationY = h; outIv.alpha = 1f }   // up from below
            else -> { outIv.translationY = -h; outIv.alpha = 1f }
        }
        outIv.animate().alpha(1f).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
            .setDuration(700).setInterpolator(DecelerateInterpolator())
            .withEndAction { inIv.alpha = 0f; inIv.setImageDrawable(null) }
            .start()
        // After the flip photoFront names the view now showing, so the next call loads into the
        // other one.
        photoFront = 1 - photoFront
    }

    override fun refresh() {
        // Without a session only the phone's own sensors drive the compass, OBD stays hidden, and
        // the photos card depends on a photo source address being set.
        val s = session ?: run {
            obdBox.visibility = View.GONE
            compassBox.visibility = if (mapMaximized) View.GONE else View.VISIBLE
            compass.sensorTilt = true
            compass.followSensor(!mapMaximized)
            photosBox.visibility = if (PhotoSource.address(this).isNotEmpty() && !mapMaximized) View.VISIBLE else View.GONE
            placeCards()
            // A row whose cards are all GONE is hidden, so the other row gets the full height;
            // this is skipped while the map is maximised, since mapFull owns row visibility then.
            if (!mapMaximized) listOf(topRow, bottomRow).forEach { r ->
                r.visibility = if ((0 until r.childCount).any { r.getChildAt(it).visibility != View.GONE })
                    View.VISIBLE else View.GONE
            }
            return
        }
        val m = s.musicJson()
        val item = m.optJSONObject("item")
        title.text = item?.optString("title").orEmpty().ifEmpty { getString(R.string.nothing_playing) }
        artist.text = item?.optString("artist").orEmpty()
        // Only the audio card's big button is set here; the photos, OBD and clock buttons are
        // updated in the loop at the end.
        playButton.setImageResource(if (m.optBoolean("playing")) R.drawable.ic_pause else R.drawable.ic_play)

        val r = map.renderer
        val e = s.nav
        r.location = e.location; r.bearing = e.bearing; r.route = e.route?.points
        r.destination = e.destination?.location; r.night = s.isNight()
        // Fall back to the last known place, then the phone's own last fix.
        val last = e.location ?: s.lastKnownPlace ?: phoneLastKnown()
        // The renderer keeps the live fix when there is one; otherwise the marker is drawn at the
        // fallback place.
        if (r.location == null) r.location = last // no GPS fix yet → draw at last known
        // The map is centred on the first refresh with a known place and on every refresh while
        // navigating. A zoom below 13 is raised to 15, and a zoom of 13 or more is kept.
        if (last != null && !(followed && !e.navigating)) {
            r.center = last
            if (r.zoom < 13) r.zoom = 15 // street level
            followed = true // centre once, then only again while navigating
        }
        map.invalidate()

        // OBD and compass share a slot: the compass wins when it comes first in
        // the chosen order, otherwise OBD shows while connected.
        showObd()
        val order = CarSession.dashOrder(this)
        val oc = order.indexOf("compass"); val oo = order.indexOf("obd")
        // The compass wins the shared slot when it appears in the order and either OBD is absent
        // or comes later; with compass at 3 and obd at 4, compassFirst is true.
        val compassFirst = oc >= 0 && (oo < 0 || oc < oo)
        val showObd = s.isObdConnected() && !compassFirst
        obdBox.visibility = if (showObd && !mapMaximized) View.VISIBLE else View.GONE
        compassBox.visibility = if (!showObd && !mapMaximized) View.VISIBLE else View.GONE
        if (!s.isCarConnected()) {
            // Without the car the phone's own sensors drive the compass.
            compass.sensorTilt = true
            compass.followSensor(!showObd && !mapMaximized)
            // The GPS course is used only at 5 km/h or more, when the bearing reflects real
            // movement.
            if (e.speedKmh >= 5f) compass.course(e.bearing, e.speedKmh)
        } else {
            // With the car: the learned heading while still, the GPS course while moving.
            compass.sensorTilt = false
            val still = e.speedKmh < 5f || e.bearing == null
            // The processed heading is preferred, with the raw heading as the fallback.
            val h = s.attitude?.heading() ?: s.attitude?.rawHeading()
            compass.followSensor(false)
            // While still, a missing heading leaves the compass where it was rather than resetting
            // it.
            if (still) { if (h != null) compass.heading = h }
            else compass.course(e.bearing, e.speedKmh)
            compass.slope = s.attitude?.slope()
            compass.roll = s.attitude?.roll()
        }
        photosBox.visibility = if (PhotoSource.address(this).isNotEmpty() && !mapMaximized) View.VISIBLE else View.GONE
        // Run after the visibility changes above, so card order and row hiding both reflect the
        // current state.
        placeCards()
        if (!mapMaximized) listOf(topRow, bottomRow).forEach { rowView ->
            rowView.visibility = if ((0 until rowView.childCount).any { rowView.getChildAt(it).visibility != View.GONE })
                View.VISIBLE else View.GONE
        }

        val night = s.isNight()
        // At night the photos and clock cards drop to 0.55 alpha; the other cards keep full
        // opacity.
        val dim = if (night) 0.55f else 1f
        photosBox.alpha = dim; clockBox.alpha = dim

        // A breached tile outlines this card in red.
        val tiles = s.obdJson().optJSONArray("tiles")
        // Every tile is checked, not just the one on show, so a breach stays visible while the
        // tiles rotate.
        val anyBreach = tiles != null && (0 until tiles.length()).any { tiles.optJSONObject(it)?.optBoolean("breached") == true }
        (obdBox.background as? GradientDrawable)?.setStroke((if (anyBreach) 3 else 1).dp(), if (anyBreach) 0xFFFF5252.toInt() else 0xFF2A3540.toInt())

        // Dim the play buttons while idle so nothing stays permanently on the
        // cards. Any touch brings them straight back.
        val idle = SystemClock.elapsedRealtime() - touchedAt > 6000
        for ((b, playing) in playButtons) {
            b.setImageResource(if (playing()) R.drawable.ic_pause else R.drawable.ic_play)
            // The alpha check stops the fade from restarting on every refresh once a button has
            // reached 0.2.
            if (idle && b.alpha > 0.21f) b.animate().alpha(0.2f).setDuration(600).start()
        }
    }

    /** Last good fix when nothing else has one: the phone's own
     *  GPS / network last-known. All the system's stored fixes, newest wins. */
    private fun phoneLastKnown(): LatLng? = try {
        val lm = getSystemService(LocationManager::class.java)
        lm.getProviders(true)
            .mapNotNull { try { lm.getLastKnownLocation(it) } catch (e: SecurityException) { null } }
            .maxByOrNull { it.time }
            ?.let { LatLng(it.latitude, it.longitude) }
    } catch (e: Exception) {
        null
    }

    /** Stop the compass listening to its sensor while the dashboard is hidden. */
    override fun onStop() {
        // The guard keeps this from throwing if onCreate never assigned the compass.
        if (::compass.isInitialized) compass.followSensor(false)
        super.onStop()
    }

    override fun onDestroy() {
        // obdTick reposts itself on every run, so removing it here is what ends that loop.
        handler.removeCallbacks(photoTick)
        handler.removeCallbacks(obdTick)
        super.onDestroy()
    }

    /**
     * The result is truncated, so 10.dp() at a density of 2.75 gives 27.
     */
    private fun Int.dp() = (this * dp).toInt()

    companion object {
        private const val BG = 0xFF0B0F12.toInt()
        private const val CARD = 0xFF151B21.toInt()
        private const val ACCENT = 0xFF1FA37A.toInt()
        // OBD tiles change every four seconds.
        private const val OBD_MS = 4000L
    }
}
