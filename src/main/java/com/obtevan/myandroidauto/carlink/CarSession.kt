/*
 * The phone side of one run of the car link, owned by CarLinkService while it runs, with or
 * without a car. It holds the music queue and its state (what musicJson reports to the car and to
 * PhonePlayer), a started NavEngine fed by the car's GPS, an ObdLink fed by the car's readings, the
 * trip log, and the car's own state. car answers one POST /car of the protocol. Music and car
 * state are touched from the server's threads as well as the main thread, so the music methods
 * lock on the session and the car fields are volatile; NavEngine is only touched on the main one.
 */
package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.NavEngine
import com.obtevan.myandroidauto.nav.RouteStep
import com.obtevan.myandroidauto.nav.Sun
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.trips.DriveRecorder
import com.obtevan.myandroidauto.trips.TripLog
import org.json.JSONArray
import org.json.JSONObject

class CarSession(internal val context: Context) {

    /** One queued track: its tags and where its bytes are read (a MediaStore or file Uri). */
    data class Track(val title: String, val artist: String, val album: String, val uri: Uri)

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    val nav = NavEngine(context)
    val obd = ObdLink(context)
    val trips = TripLog(context)
    /** Nav prompts as WAV files for the car's speaker; one instance per run. */
    internal val speech = SpeechFiles(context)

    // ---- music ----
    var queue: List<Track> = emptyList()
        private set
    var index = 0
        private set
    private var playing = false
    private var positionMs = 0L
    /** elapsedRealtime when positionMs was last set; playing extrapolates from it. */
    private var positionAt = 0L
    private var durationMs = 0L
    var epoch = 0
        private set
    @Volatile var phoneStartAt = 0L
        private set
    @Volatile var phonePlaying = false
        private set
    @Volatile var phoneBuffering = false
        private set
    var volume = 100
        set(value) { field = value.coerceIn(0, 100) }
    @Volatile var muted = false
    @Volatile var shuffle = false
    /** "car" or "phone": which side sounds while a car is linked; a switch goes on from the position so far. */
    @Volatile var output = "car"
        set(value) { synchronized(this) { if (value != field) seek(position().toInt()); field = value } }

    @Synchronized fun isPlaying() = playing && queue.isNotEmpty()

    /** Queues [tracks] and plays from [index]. */
    @Synchronized
    fun play(tracks: List<Track>, index: Int) {
        queue = tracks.toList()
        moveTo(index.coerceIn(0, (tracks.size - 1).coerceAtLeast(0)))
        playing = tracks.isNotEmpty()
        markPhoneStart()
    }

    @Synchronized fun pause() { positionMs = position(); positionAt = SystemClock.elapsedRealtime(); playing = false }

    @Synchronized
    fun resume() {
        if (!playing) positionAt = SystemClock.elapsedRealtime()
        playing = queue.isNotEmpty()
    }

    @Synchronized
    fun next() {
        if (queue.isEmpty()) return
        moveTo(if (shuffle && queue.size > 1) (index + 1 + (0 until queue.size - 1).random()) % queue.size
        else (index + 1) % queue.size)
    }

    @Synchronized fun previous() { if (queue.isNotEmpty()) moveTo((index - 1 + queue.size) % queue.size) }

    /** Jumps within the current track, [positionMs] in ms (MainActivity's timeline bar). */
    @Synchronized
    fun seek(positionMs: Int) {
        this.positionMs = positionMs.toLong().coerceAtLeast(0)
        positionAt = SystemClock.elapsedRealtime()
        epoch++
    }

    fun markPhoneStart() { phoneStartAt = SystemClock.elapsedRealtime() }
    fun setPhonePlaying(playing: Boolean) { phonePlaying = playing }
    fun setPhoneBuffering(buffering: Boolean) { phoneBuffering = buffering }

    /**
     * A player's progress. One made for an older [epoch] is ignored (a seek or skip overtook it);
     * an ended track moves on to the next.
     */
    @Synchronized
    fun report(positionMs: Long, playing: Boolean, ended: Boolean, epoch: Int, duration: Long = 0L) {
        if (epoch != this.epoch || queue.isEmpty()) return
        if (ended) { next(); return }
        this.positionMs = positionMs
        positionAt = SystemClock.elapsedRealtime()
        if (duration > 0) durationMs = duration
    }

    private fun moveTo(i: Int) {
        index = i; positionMs = 0; durationMs = 0
        positionAt = SystemClock.elapsedRealtime()
        epoch++
    }

    private fun position(): Long {
        val p = if (playing) positionMs + SystemClock.elapsedRealtime() - positionAt else positionMs
        return if (durationMs > 0) p.coerceAtMost(durationMs) else p
    }

    @Synchronized
    fun musicJson(): JSONObject {
        val j = JSONObject().put("playing", isPlaying()).put("muted", muted).put("volume", volume)
            .put("epoch", epoch).put("positionMs", position()).put("durationMs", durationMs)
        queue.getOrNull(index)?.let {
            j.put("item", JSONObject().put("title", it.title).put("artist", it.artist).put("album", it.album)
                .put("stream", "/stream/$index"))
        }
        return j
    }

    // ---- navigation ----
    var lastKnownPlace: LatLng? = prefs.takeIf { it.contains("lastLat") }
        ?.let { LatLng(it.getFloat("lastLat", 0f).toDouble(), it.getFloat("lastLon", 0f).toDouble()) }
        private set
    private var fedFix: LatLng? = null

    private val navListener = object : NavEngine.Listener {
        override fun onNavStateChanged() {
            val at = nav.location
            if (at != null && at !== fedFix) {
                fedFix = at
                lastKnownPlace = at
                prefs.edit().putFloat("lastLat", at.lat.toFloat()).putFloat("lastLon", at.lon.toFloat()).apply()
                attitude?.learn(nav.bearing, nav.speedKmh)
                DriveRecorder.onLocation(this@CarSession)
            }
            nav.nextStep?.takeIf { nav.navigating }?.let { speech.prepare(speechId(it), say(it)) }
        }
    }

    private fun speechId(step: RouteStep) = "step${System.identityHashCode(nav.route)}-${step.pointIndex}"

    /** The spoken form of a step, e.g. "turn left onto Mill Road". */
    private fun say(step: RouteStep): String {
        val turn = when (step.type) {
            "arrive" -> return "you have arrived"
            "roundabout", "rotary" -> "at the roundabout take exit ${step.exit}"
            else -> step.modifier?.let { if (it == "straight") "continue straight" else "turn $it" } ?: "continue"
        }
        return if (step.road.isBlank()) turn else "$turn onto ${step.road}"
    }

    fun reroute() = nav.rerouteNow()
    fun stopNavigation() = nav.stopNavigation()

    /** The "style" setting: "day", "night", or by the sun at the car's place ("auto"). */
    fun isNight(): Boolean = when (prefs.getString("style", "auto")) {
        "night" -> true
        "day" -> false
        else -> (nav.location ?: lastKnownPlace)?.let { Sun.isNight(it.lat, it.lon) } ?: false
    }

    // ---- OBD ----
    fun obdJson(): JSONObject = ObdLink.json(context, obd)
    fun isObdConnected() = obd.remote || obd.status == "connected"
    /** The last km/L figure the link had, even if stale; 0 for none. */
    fun mileageNow(): Int = obd.mileage?.let { Math.round(it).toInt() } ?: 0

    // ---- the car ----
    @Volatile private var carSeenAt = 0L
    private var carWasConnected = false
    fun isCarConnected() = carSeenAt > 0 && SystemClock.elapsedRealtime() - carSeenAt < CAR_MS

    var acceptingCars: Boolean
        get() = prefs.getBoolean("acceptCars", true)
        set(value) { prefs.edit().putBoolean("acceptCars", value).apply() }
    /** The user's wish for the car's engine sound; the car reports [engineOn]. */
    @Volatile var engineSound = false
    @Volatile var engineOn = false
        private set
    /** Engine sound names the car offers, for PickEngine's chooser. */
    @Volatile var engines: List<String> = emptyList()
        private set
    val engine get() = prefs.getInt("engine", 0)
    fun pickEngine(index: Int) = prefs.edit().putInt("engine", index).apply()

    /** Learns the car's attitude while a car is linked; null otherwise. */
    var attitude: CarAttitude? = null
        private set

    /** Called after the car state may have changed, on the main thread. */
    var onCarChanged: () -> Unit = {}
    private var refusedLoggedAt = 0L

    /** One POST /car: the HTTP status and the reply. */
    fun car(j: JSONObject, from: String): Pair<Int, JSONObject> {
        val pin = prefs.getString("pin", "") ?: ""
        val refusal = when {
            !acceptingCars -> "not accepting cars"
            pin.isNotEmpty() && j.optString("pin") != pin -> "wrong PIN"
            else -> null
        }
        if (refusal != null) {
            val now = SystemClock.elapsedRealtime()
            if (refusedLoggedAt == 0L || now - refusedLoggedAt > 30_000) {
                refusedLoggedAt = now
                CarLog.warn(context, "car refused ($from): $refusal")
            }
            return 403 to JSONObject().put("error", refusal)
        }
        carSeenAt = SystemClock.elapsedRealtime()
        j.optJSONObject("gps")?.let { g ->
            main.post {
                nav.injectLocation(g.optDouble("lat"), g.optDouble("lon"), g.optDouble("speedKmh", 0.0).toFloat(),
                    if (g.has("bearing")) g.optDouble("bearing").toFloat() else null)
            }
        }
        j.optJSONObject("obd")?.let { ObdLink.feedFrom(obd, it) }
        j.optJSONObject("report")?.takeIf { output == "car" }?.let {
            report(it.optLong("positionMs"), it.optBoolean("playing"), it.optBoolean("ended"), it.optInt("epoch"),
                duration = it.optLong("duration"))
        }
        if (j.has("engineOn")) engineOn = j.optBoolean("engineOn")
        j.optJSONArray("engines")?.let { a -> engines = (0 until a.length()).map { a.optString(it) } }
        main.post { checkCar(from) }

        val step = nav.nextStep
        val navJson = JSONObject().put("navigating", nav.navigating)
            .put("destination", nav.destination?.name ?: "")
            .put("step", step?.let { say(it) } ?: "")
            .put("distanceToStepM", nav.distanceToStepM)
            .put("remainingDistanceM", nav.remainingDistanceM)
            .put("remainingTimeS", nav.remainingTimeS)
        if (nav.navigating && step != null) speech.path(speechId(step))?.let { navJson.put("speech", it) }
        return 200 to JSONObject()
            .put("music", musicJson())
            .put("phonePlaying", phonePlaying)
            .put("nav", navJson)
            .put("obd", ObdLink.remoteJson(obd))
            .put("mileageSize", ObdLink.mileageSize(context))
            .put("mileageVisibility", ObdLink.mileageVisibility(context))
            .put("photos", PhotoSource.stateJson(context))
            .put("message", NotificationWatcher.current(context) ?: JSONObject.NULL)
            .put("engineSound", engineSound)
            .put("engine", engine)
            .put("engines", JSONArray(engines))
    }

    /** Notices a car arriving or going quiet (main thread): log, attitude, listeners. */
    fun checkCar(from: String = "") {
        val now = isCarConnected()
        if (now == carWasConnected) return
        carWasConnected = now
        if (now) {
            CarLog.info(context, "car connected $from")
            attitude = CarAttitude(context).also { it.start() }
        } else {
            CarLog.info(context, "car disconnected")
            attitude?.stop(); attitude = null
        }
        onCarChanged()
    }

    /** Once a second while the link runs (main thread). */
    fun tick() {
        checkCar()
        obd.checkRemote()
        DriveRecorder.tick(this)
    }

    fun start() {
        nav.addListener(navListener)
        nav.start()
        obd.start()
    }

    fun stop() {
        nav.removeListener(navListener)
        nav.stop()
        obd.stop()
        attitude?.stop(); attitude = null
        trips.stop()
        speech.shutdown()
    }

    companion object {
        const val PREFS = "carsession"
        /** A car counts as connected this long after its last POST /car. */
        const val CAR_MS = 5000L
        private val DASH = listOf("audio", "photos", "map", "obd", "compass", "clock")

        /** The phone dashboard's cards in order; a key left out hides its card. */
        fun dashOrder(context: Context): List<String> =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("dashOrder", null)
                ?.split(',')?.filter { it in DASH } ?: DASH
    }
}
