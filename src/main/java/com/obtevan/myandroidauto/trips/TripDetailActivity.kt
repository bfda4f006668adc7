/*
 * Shows one recorded trip, loaded from TripLog by the "id" extra. The screen draws its route on a
 * map, lists its date and facts, and offers note and tag editing, saving, sharing, deleting,
 * driving to its end point again and a simulated replay. During replay, replayTick runs on the
 * main-looper handler and advances replaySeconds by wall time scaled by replaySpeed. showReplay
 * turns that time into a point between two recorded points and updates the map, the seek bars and
 * the time labels. When a replay ends, playNext opens a new instance of this screen for the next
 * later trip, carrying the autoplay and speed extras. Full-screen mode hides the details and
 * mirrors the seek bar, play state and speed into an overlay, and the map's quarter turn is kept
 * in the "trips_ui" prefs.
 */
package com.obtevan.myandroidauto.trips

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.obtevan.myandroidauto.AppHeader
import com.obtevan.myandroidauto.NavActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.nav.Geo
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.TileMapView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TripDetailActivity : Activity() {

    /**
     * Set in onCreate before any listener can fire; playNext also reads it to find the following
     * drive.
     */
    private lateinit var log: TripLog
    private var trip: Trip? = null

    // Simulated replay: the drive replayed from its recorded points
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays null until startReplay runs, so replayTick and showReplay return early before that,
     * and a scrub before the first play moves no map.
     */
    private var replayTrip: Trip? = null
    private var replayMap: TileMapView? = null
    private var replaying = false
    private var replayPaused = false
    /**
     * Kept between 0 and the trip's durationS: replayTick clamps it at the end, and the seek
     * handlers scale it from progress.
     */
    private var replaySeconds = 0.0     // simulated position in trip time
    /**
     * Holds the elapsedRealtime milliseconds of the last tick; it must be reset before a tick is
     * posted after a pause, or the whole paused interval would count as replayed time.
     */
    private var lastTickAt = 0L
    /**
     * Entry i is the distance from point 0 to point i, so points 100 m then 150 m apart give [0,
     * 100, 250]; setUpReplay fills it with the same length as the trip's points.
     */
    private var cumulativeM = DoubleArray(0) // metres up to each point
    private lateinit var replayRow: View
    private lateinit var replayPlay: ImageButton
    private lateinit var replaySeek: SeekBar
    private lateinit var replayTime: TextView
    private lateinit var replaySpeedButton: Button

    // Replay speed as a multiple of real time, stepped in tens.
    private var replaySpeed = MAX_SPEED

    /**
     * Lazy, so getSharedPreferences is only called once the activity is in use, first from
     * applyRotation.
     */
    private val tripPrefs by lazy { getSharedPreferences("trips_ui", MODE_PRIVATE) }

    /**
     * Each run adds real elapsed time times the speed, then reschedules itself every 40 ms while
     * playing; it stops rescheduling when paused, when no trip is set, or when the end is reached.
     */
    private val replayTick = object : Runnable {
        override fun run() {
            val t = replayTrip ?: return
            if (!replaying || replayPaused) return
            val now = SystemClock.elapsedRealtime()
            // At 100×, a 40 ms gap between ticks adds 0.04 × 100 = 4 s of trip time.
            replaySeconds += (now - lastTickAt) / 1000.0 * replaySpeed
            lastTickAt = now
            // At the end, the replay is pinned to the last position and marked paused so that
            // playNext's delayed check sees it still stopped.
            if (replaySeconds >= t.durationS) {
                replaySeconds = t.durationS
                replayPaused = true
                replayPlay.setImageResource(R.drawable.ic_play)
                showReplay()
                // Carry on to the next drive.
                playNext(t)
                return
            }
            showReplay()
            if (!replayPaused) handler.postDelayed(this, 40)
        }
    }

    /**
     * Binds the replay views and reads the carried speed, then precomputes cumulativeM and wires
     * every replay control; it must run before startReplay or showReplay touch the lateinit views.
     */
    private fun setUpReplay(t: Trip, map: TileMapView) {
        replayRow = findViewById<View>(R.id.replayRow)
        replayPlay = findViewById<ImageButton>(R.id.replayPlay)
        replaySeek = findViewById<SeekBar>(R.id.replaySeek)
        replayTime = findViewById<TextView>(R.id.replayTime)
        replaySpeedButton = findViewById<Button>(R.id.replaySpeed)

        // Speed carried over from a chained replay, else the fastest.
        replaySpeed = intent.getIntExtra(EXTRA_SPEED, MAX_SPEED)

        replaySpeedButton.text = "$replaySpeed×"
        // A replay needs at least one segment, so the button is hidden for trips with fewer than
        // two points.
        findViewById<View>(R.id.replay).visibility =
            if (t.points.size >= 2) View.VISIBLE else View.GONE

        // Cumulative distance along the recorded points, for GPS-only replay.
        cumulativeM = DoubleArray(t.points.size)
        for (i in 1 until t.points.size) {
            cumulativeM[i] = cumulativeM[i - 1] + Geo.distanceM(t.points[i - 1], t.points[i])
        }

        replayPlay.setOnClickListener {
            // Pressing before any replay has started only flips the icon, because replayTick
            // returns while replaying is false; on resume, lastTickAt is reset so the pause is not
            // counted.
            replayPaused = !replayPaused
            replayPlay.setImageResource(if (replayPaused) R.drawable.ic_play else R.drawable.ic_pause)
            if (!replayPaused) {
                lastTickAt = SystemClock.elapsedRealtime()
                handler.post(replayTick)
            }
        }
        // Tap for faster, long-press for slower; both wrap around.
        replaySpeedButton.setOnClickListener { faster(true) }
        replaySpeedButton.setOnLongClickListener {
            // Step the simulated speed down: 100 → 90 → 80 … → 10 → 100 (wraps)
            slower(true)
            true
        }

        // Full-screen speed buttons, without wrapping.
        findViewById<View>(R.id.fullFaster)?.setOnClickListener { faster(false) }
        findViewById<View>(R.id.fullSlower)?.setOnClickListener { slower(false) }

        // On the map in full screen: an overlaid time bar (drag to scrub) and a
        // play/pause, so a replay can be watched — and steered — full screen too.
        findViewById<SeekBar>(R.id.fullSeek)?.apply {
            // Same max as replaySeek, so showReplay can copy replaySeek's progress into it
            // unchanged.
            max = replaySeek.max
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(b: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags move the replay; with max 100, progress 25 and a 600 s trip,
                    // this gives 150 s.
                    if (fromUser) { replaySeconds = t.durationS * progress / b.max; showReplay() }
                }
                override fun onStartTrackingTouch(b: SeekBar) {}
                override fun onStopTrackingTouch(b: SeekBar) {}
            })
        }
        findViewById<View>(R.id.fullPlay)?.setOnClickListener {
            // Before a replay exists, this clicks the normal replay button so startReplay runs;
            // afterwards it toggles pause like replayPlay.
            if (!replaying) findViewById<View>(R.id.replay).performClick()
            else replayPlay.performClick()
            showFullControls()
        }

        replaySeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(b: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) { replaySeconds = t.durationS * progress / b.max; showReplay() }
            }
            override fun onStartTrackingTouch(b: SeekBar) {}
            override fun onStopTrackingTouch(b: SeekBar) {}
        })
    }

    // Step the speed up a tick of 10: < 100 → next whole ten. Off the top,
    // optionally wrap to the slowest.
    private fun faster(wrap: Boolean) {
        // 35 steps to 40 and 90 to 100; at 100 it goes to 10 when wrapping, or stays at 100 for
        // the full-screen button.
        replaySpeed = if (replaySpeed >= MAX_SPEED) {
            if (wrap) 10 else MAX_SPEED
        } else (replaySpeed / SPEED_STEP + 1) * SPEED_STEP
        showSpeed()
    }

    // Step the speed down a tick of 10: > 10 → previous whole ten. Off the
    // bottom, optionally wrap to the fastest.
    private fun slower(wrap: Boolean) {
        // 35 and 40 both step to 30, because of the (speed - 1) / 10 rounding; at 10 it wraps to
        // 100 or stays at 10.
        replaySpeed = if (replaySpeed <= 10) {
            if (wrap) MAX_SPEED else 10
        } else ((replaySpeed - 1) / SPEED_STEP) * SPEED_STEP
        showSpeed()
    }

    private fun showSpeed() {
        replaySpeedButton.text = "$replaySpeed×"
        findViewById<TextView>(R.id.fullSpeed)?.text = "$replaySpeed×"
    }

    // Last state applied to the full-screen strip, so the (frequent) position
    // updates don't replace the play button's image every tick.
    private var fullPlayShowsPause: Boolean? = null

    // Show the full-screen controls when full screen is on, and mirror the
    // simulated speed and play state into them.
    private fun showFullControls() {
        // Layouts without the full-screen strip skip all of this.
        val box = findViewById<View>(R.id.fullControls) ?: return
        box.visibility = if (fullMap) View.VISIBLE else View.GONE
        val playing = replaying && !replayPaused
        // The cache starts as null, so the first call always sets the image; after that the image
        // changes only when the play state flips.
        if (playing != fullPlayShowsPause) {
            fullPlayShowsPause = playing
            findViewById<ImageButton>(R.id.fullPlay)?.setImageResource(
                if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        }
        findViewById<TextView>(R.id.fullSpeed)?.text = "$replaySpeed×"
    }

    // Simulate the drive: start from the beginning and drive the map along the
    // recorded route at the chosen speed.
    private fun startReplay(t: Trip, map: TileMapView) {
        // Same two-point minimum as the replay button; this also guarantees that showReplay always
        // has a segment [i-1, i].
        if (t.points.size < 2) return
        replayTrip = t
        replayMap = map
        replaying = true
        replayPaused = false
        replaySeconds = 0.0
        replayPlay.setImageResource(R.drawable.ic_pause)
        replayRow.visibility = View.VISIBLE
        // Each start zooms to 16, replacing the whole-route fit done in onCreate.
        map.renderer.zoom = 16
        lastTickAt = SystemClock.elapsedRealtime()
        // Removing any pending tick first keeps a single tick chain; two chains would advance time
        // twice per frame.
        handler.removeCallbacks(replayTick)
        handler.post(replayTick)
    }

    // After a drive's replay ends, continue with the next recorded drive at the
    // same speed, so playback runs on through the later drives.
    private fun playNext(t: Trip) {
        // The earliest trip that starts after this one and has at least two points; if none
        // exists, the chain ends here.
        val next = log.all()
            .filter { it.startAt > t.startAt && it.points.size >= 2 }
            .minByOrNull { it.startAt } ?: return
        handler.postDelayed({
            // After 1.5 s, the chain goes on only if this screen is still open and still paused,
            // so pressing play in that gap cancels it; a screen destroyed by a rotation leaves it
            // to the one that replaced it.
            if (isFinishing || isDestroyed || !replayPaused) return@postDelayed
            // The current speed travels in the extra, so the next screen's setUpReplay starts at
            // the same speed.
            startActivity(Intent(this, TripDetailActivity::class.java)
                .putExtra("id", next.id)
                .putExtra(EXTRA_AUTOPLAY, true)
                .putExtra(EXTRA_SPEED, replaySpeed))
            finish()
        }, 1500)
    }

    private fun showReplay() {
        if (fullMap) showFullControls()
        val t = replayTrip ?: return
        val map = replayMap ?: return
        // Fraction of the trip played, which is 1.0 when the duration is zero.
        val frac = if (t.durationS > 0) (replaySeconds / t.durationS).coerceIn(0.0, 1.0) else 1.0
        // Locate the segment [i-1, i] and the position within it.
        var i = 1
        var seg = 1.0
        // With recorded times, i stops at the first entry not before atMs, or at the last entry.
        // Times [0, 1000, 3000] at 2000 ms give i = 2, span 2000 and seg 0.5.
        if (t.hasTimes) {
            val atMs = (replaySeconds * 1000).toLong()
            while (i < t.times.size - 1 && t.times[i] < atMs) i++
            val span = t.times[i] - t.times[i - 1]
            if (span > 0) seg = ((atMs - t.times[i - 1]) / span.toDouble()).coerceIn(0.0, 1.0)
        } else {
            // Without times, position follows distance instead. cumulativeM [0, 100, 250] at frac
            // 0.6 gives a target of 150 m, i = 2, and seg (150 - 100) / 150 ≈ 0.33.
            val targetM = cumulativeM.last() * frac
            while (i < cumulativeM.size - 1 && cumulativeM[i] < targetM) i++
            val segLen = cumulativeM[i] - cumulativeM[i - 1]
            if (segLen > 0) seg = ((targetM - cumulativeM[i - 1]) / segLen).coerceIn(0.0, 1.0)
        }
        val a = t.points[i - 1]; val b = t.points[i]
        // A zero-length segment keeps the previous bearing, since two identical points have no
        // direction.
        val segM = cumulativeM[i] - cumulativeM[i - 1]
        // Straight-line interpolation of latitude and longitude between the segment's ends.
        val pos = LatLng(a.lat + (b.lat - a.lat) * seg, a.lon + (b.lon - a.lon) * seg)

        // The drawn route grows with the replay: the points before i plus the current interpolated
        // position.
        map.renderer.route = t.points.subList(0, i) + pos
        map.renderer.location = pos
        map.renderer.bearing = if (segM > 0) Geo.bearing(a, b).toFloat() else map.renderer.bearing
        map.renderer.center = pos
        map.invalidate()
        replaySeek.progress = (replaySeek.max * frac).toInt()
        replayTime.text = Instructions.durationText(replaySeconds)
        if (fullMap) {
            findViewById<SeekBar>(R.id.fullSeek)?.progress = replaySeek.progress
            findViewById<TextView>(R.id.fullTime)?.text = replayTime.text
        }
    }

    // Whether the map fills the screen.
    private var fullMap = false

    // Collapse back from full screen before leaving.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first leaves full screen; only a second back leaves the screen.
        if (fullMap) { setFullMap(false); return }
        super.onBackPressed()
    }

    // Expand the map to the screen, hiding the details; collapse back again.
    private fun setFullMap(on: Boolean) {
        fullMap = on
        // fullMap is already recorded at this point, even if the layout has no detailBody.
        val body = findViewById<ViewGroup>(R.id.detailBody) ?: return
        // Hide the header, the app bar and the details around the map.
        findViewById<View>(R.id.header)?.visibility = if (on) View.GONE else View.VISIBLE
        findViewById<View>(R.id.appHeader)?.visibility = if (on) View.GONE else View.VISIBLE
        (body.parent as View).visibility = if (on) View.GONE else View.VISIBLE
        showFullControls()
        findViewById<ImageButton>(R.id.mapFull)
            ?.setImageResource(if (on) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen)
        // Re-lay the spun map for the new orientation.
        findViewById<View>(R.id.mapArea)?.post { applyRotation() }
    }

    // The display angle of the map: 0 / 90 / 270 (a quarter turn swaps width and
    // height). The turn is stored in the trip prefs.
    private fun applyRotation() {
        val rotate = findViewById<Button>(R.id.mapRotate) ?: return
        val area = findViewById<View>(R.id.mapArea) ?: return
        val map = findViewById<View>(R.id.mapBox) ?: return
        // The stored turn is 0, 1 or 2, shown as 0°, 90° and 270°.
        val turn = tripPrefs.getInt("mapTurn", 0)
        rotate.text = getString(
            when (turn) { 1 -> R.string.map_turn_90; 2 -> R.string.map_turn_270;
                else -> R.string.map_turn_0 })
        val w = area.width
        val h = area.height
        // Before the first layout the area has no size, so this call retries on the next frame
        // until it is measured.
        if (w == 0 || h == 0) { area.post { applyRotation() }; return }
        val quarter = turn != 0
        // A quarter turn swaps width and height: a 1080×600 area gets a 600×1080 box, which after
        // a 90° turn fills 1080×600 again.
        val lp = FrameLayout.LayoutParams(
            if (quarter) h else w,
            if (quarter) w else h,
            android.view.Gravity.CENTER)
        map.layoutParams = lp
        map.rotation = when (turn) { 1 -> 90f; 2 -> 270f; else -> 0f }
    }

    override fun onDestroy() {
        // Stops the tick chain. A pending playNext callback is not removed here, but it checks
        // isFinishing and isDestroyed before acting.
        handler.removeCallbacks(replayTick)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_detail)
        AppHeader.attach(this)
        log = TripLog(applicationContext)
        // A missing id reads as -1; if no trip is found, the screen closes at once.
        val t = log.get(intent.getLongExtra("id", -1)) ?: run { finish(); return }
        trip = t

        findViewById<View>(R.id.back).setOnClickListener { finish() }

        // The trip's route on the map
        val map = findViewById<TileMapView>(R.id.map)
        map.renderer.route = t.points
        map.renderer.routeParts = t.parts
        map.renderer.destination = t.points.lastOrNull()
        map.renderer.location = null
        // Posted so the route is fitted after the map has been laid out.
        map.post {
            map.renderer.fit(t.points)
            map.invalidate()
        }

        val locale = Locale.getDefault()
        val df = SimpleDateFormat("EEEE d MMMM yyyy, HH:mm", locale)
        findViewById<TextView>(R.id.title).text = df.format(Date(t.startAt))
        val from = t.startName.ifEmpty { getString(R.string.trip_unknown_place) }
        // The arrival place prefers the trip's destination, then its endName, then the
        // unknown-place string.
        val to = t.destination.ifEmpty { t.endName }.ifEmpty { getString(R.string.trip_unknown_place) }
        findViewById<TextView>(R.id.facts).text = getString(
            R.string.trip_facts, from, to,
            Instructions.distanceText(t.distanceM),
            Instructions.durationText(t.durationS),
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t.endAt)))

        val note = findViewById<EditText>(R.id.note)
        val tag = findViewById<EditText>(R.id.tag)
        note.setText(t.note)
        tag.setText(t.tag)

        findViewById<View>(R.id.save).setOnClickListener {
            t.note = note.text.toString().trim()
            // Trims the tag and drops one leading "#", so " #work " is saved as "work".
            t.tag = tag.text.toString().trim().removePrefix("#")
            log.update(t)
            finish()
        }

        // Pick an existing tag instead of typing it
        findViewById<View>(R.id.pickTag).setOnClickListener {
            val tags = log.tags()
            // With no saved tags there is nothing to pick, so no dialog opens.
            if (tags.isEmpty()) return@setOnClickListener
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setItems(tags.toTypedArray()) { _, which -> tag.setText(tags[which]) }.show()
        }

        // Drive the last trip again — navigate back to where this drive arrived.
        val end = t.points.lastOrNull()
        findViewById<View>(R.id.driveAgain).visibility =
            if (end != null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.driveAgain).setOnClickListener {
            if (end == null) return@setOnClickListener
            // Starts navigation to the last recorded point, labelled with the same arrival name
            // shown in the facts.
            startActivity(Intent(this, NavActivity::class.java)
                .putExtra("name", to)
                .putExtra("lat", end.lat)
                .putExtra("lon", end.lon))
            finish()
        }

        setUpReplay(t, map)

        // Expand the map to the screen; tap again to collapse — and rotate it to
        // the preferred orientation, remembered across drives.
        findViewById<View>(R.id.mapFull)?.setOnClickListener { setFullMap(!fullMap) }
        // Each tap cycles the stored turn 0 → 1 → 2 → 0 and lays out the map again.
        findViewById<View>(R.id.mapRotate)?.setOnClickListener {
            tripPrefs.edit().putInt("mapTurn",
                (tripPrefs.getInt("mapTurn", 0) + 1) % 3).apply()
            applyRotation()
        }
        // Re-lays the rotated map only when the area's size has actually changed, and posts the
        // work so it runs outside the current layout pass.
        findViewById<View>(R.id.mapArea)?.addOnLayoutChangeListener { _, l, tp, r, bt, ol, ot, or, ob ->
            if (r - l != or - ol || bt - tp != ob - ot)
                findViewById<View>(R.id.mapArea).post { applyRotation() }
        }
        applyRotation()

        // Share the drive's date, places, distance and duration through the
        // system chooser.
        findViewById<View>(R.id.share).setOnClickListener {
            val text = getString(R.string.trip_share_text,
                df.format(Date(t.startAt)), from, to,
                Instructions.distanceText(t.distanceM),
                Instructions.durationText(t.durationS))
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text), getString(R.string.carlog_share)))
        }

        // Replay the drive on the map at the chosen speed
        findViewById<View>(R.id.replay).setOnClickListener { startReplay(t, map) }

        // Auto-replay for the drives chain-playing one another.
        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) map.post { startReplay(t, map) }

        // Deletes only after the user confirms, then closes the screen.
        findViewById<View>(R.id.delete).setOnClickListener {
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage(R.string.trip_delete_this)
                .setPositiveButton(android.R.string.ok) {
                    _, _ -> log.delete(t.id); finish() }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }

    private companion object {
        const val MAX_SPEED = 100        // fastest replay speed
        const val SPEED_STEP = 10        // each tick steps the speed by 10
        // Extras for chained replays: start playing at once, and at which speed.
        const val EXTRA_AUTOPLAY = "autoplay"
        const val EXTRA_SPEED = "speed"
    }
}
