/*
 * Estimates the car's heading, road slope and roll from the phone's rotation-vector sensor by
 * learning which phone axes point forward and up in the car. onSensorChanged stores the latest
 * rotation matrix, smooths the world-up direction into a fast average and a slow one, decides
 * whether the phone is still, and forgets the learned axes if the phone settles at a new angle.
 * learn takes GPS course and speed from the caller, blends the course into the forward axis and
 * the slow up into carUp, and saves both to SharedPreferences at most once a minute and on stop.
 * heading, slope, roll and state read those axes through the current matrix and return null until
 * samples are fresh, the phone is steady and enough samples are learned. Nothing is learned or
 * read until start registers the listener.
 */
package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class CarAttitude(private val context: Context) : SensorEventListener {

    /**
     * Holds the keys forward, up and learned2; only save writes them and only forget clears them.
     */
    private val prefs = context.getSharedPreferences("attitude", Context.MODE_PRIVATE)

    /**
     * Row-major 3×3 matrix; every read and write locks on this array so a reader never sees one
     * that is half written.
     */
    private val rot = FloatArray(9)                  // phone axes → real world, right now
    @Volatile private var haveRot = false
    @Volatile private var rotAt = 0L // SystemClock of the last sample: a dead sensor must read as unknown
    /**
     * 0 means the phone is not currently still; otherwise it is the time of the first still
     * sample.
     */
    @Volatile private var steadySince = 0L

    /**
     * Unit vectors in phone coordinates, null until the first learn or after forget.
     */
    private var forward: DoubleArray? = load("forward") // learned: phone coords
    private var carUp: DoubleArray? = load("up")

    // When the phone lies at another angle than when learned,
    // everything built on it is thrown away at once
    private var upFast: DoubleArray? = null
    /**
     * Start times of a running disagreement, 0 when there is none; forget fires only once the
     * disagreement has lasted long enough.
     */
    private var movedSince = 0L
    private var headingOffSince = 0L
    private var upSlow: DoubleArray? = null

    private var learned = prefs.getInt("learned2", 0) // samples over ~15 km/h: trust after ~15
    private var running = false
    private var savedAt = 0L

    /**
     * Parts that fail to parse are dropped, and the result is kept only if exactly three numbers
     * remain, so a damaged value reads as nothing learned.
     */
    private fun load(key: String): DoubleArray? =
        prefs.getString(key, null)?.split(',')?.mapNotNull(String::toDoubleOrNull)
            ?.takeIf { it.size == 3 }?.toDoubleArray()

    fun start() {
        if (running) return
        // Returns without setting running when there is no sensor, so a later start can retry and
        // every reading stays null.
        val sm = context.getSystemService(SensorManager::class.java) ?: return
        val s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        running = true
        sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        if (!running) return
        running = false
        context.getSystemService(SensorManager::class.java)?.unregisterListener(this)
        // Saving here lets the learned axes survive a restart.
        save()
    }

    override fun onSensorChanged(e: SensorEvent) {
        synchronized(rot) { SensorManager.getRotationMatrixFromVector(rot, e.values) }
        haveRot = true
        val now = SystemClock.elapsedRealtime()
        rotAt = now

        // learn which way is truly "up" — the least noisy thing to learn, from the first second
        // 2 s to call the phone still, 3 s more to call it moved
        val up = synchronized(rot) { doubleArrayOf(rot[6].toDouble(), rot[7].toDouble(), rot[8].toDouble()) }
        // On a 10° tilt step the fast average moves about 3° on the first sample and the slow one
        // about 0.5°, so they only diverge while the phone is turning.
        val fast = upFast?.let { f -> DoubleArray(3) { 0.7 * f[it] + 0.3 * up[it] }.let(::norm) } ?: up
        upFast = fast
        val slow = upSlow?.let { s -> DoubleArray(3) { 0.95 * s[it] + 0.05 * up[it] }.let(::norm) } ?: up
        upSlow = slow
        // fast and slow tilt less than 4° apart: the phone is still
        if (angle(fast, slow) < 4.0) {
            if (steadySince == 0L) steadySince = now
        } else {
            steadySince = 0L // any shaking restarts the steady timer
        }
        val learnedUp = carUp
        // two ways of concluding that what we learned is wrong:
        // 1. the phone lies at another angle than the one it was learned at (3 s, here)
        // 2. while moving, the learned heading disagrees with the GPS course (8 s, in learn)
        if (learnedUp != null && steady(now) && angle(fast, learnedUp) > 15.0) {
            if (movedSince == 0L) movedSince = now
            if (now - movedSince > 3000) forget("phone lies at another angle")
        } else movedSince = 0L
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private fun steady(now: Long = SystemClock.elapsedRealtime()) = steadySince != 0L && now - steadySince > 2000

    private fun fresh() = haveRot && SystemClock.elapsedRealtime() - rotAt < 3000

    private fun forget(why: String) {
        // With learned back at 0, heading needs 15 new samples and slope and roll need 40.
        forward = null; carUp = null; learned = 0; movedSince = 0L; headingOffSince = 0L
        prefs.edit().remove("forward").remove("up").putInt("learned2", 0).apply() // one edit, so the keys are cleared together
        android.util.Log.i("CarAttitude", "forgotten: $why")
    }

    /**
     * Maps phone coordinates to world coordinates, x east, y north, z up.
     */
    private fun toWorld(v: DoubleArray) = synchronized(rot) {
        doubleArrayOf(
            rot[0] * v[0] + rot[1] * v[1] + rot[2] * v[2],
            rot[3] * v[0] + rot[4] * v[1] + rot[5] * v[2],
            rot[6] * v[0] + rot[7] * v[1] + rot[8] * v[2],
        )
    }

    /**
     * A rotation matrix is orthonormal, so its transpose is its inverse.
     */
    private fun toPhone(v: DoubleArray) = synchronized(rot) { // transpose of the same matrix
        doubleArrayOf(           // 0 3 6
            rot[0] * v[0] + rot[3] * v[1] + rot[6] * v[2],
            rot[1] * v[0] + rot[4] * v[1] + rot[7] * v[2],
            rot[2] * v[0] + rot[5] * v[1] + rot[8] * v[2],
        )
    }

    /** Learns the phone's forward axis from the GPS course while driving at 15 km/h or more */
    fun learn(course: Float?, speedKmh: Float) {
        if (course == null || speedKmh < 15f || !fresh() || !steady()) return
        val c = Math.toRadians(course.toDouble())
        // The course is clockwise from north, so 90° gives (1, 0, 0), due east, which is then
        // expressed in phone coordinates.
        val target = toPhone(doubleArrayOf(sin(c), cos(c), 0.0))

        // before learning from this sample: a learned heading that disagrees with GPS
        // by more than 40° for 8 s means the phone has moved, so everything learned is dropped
        heading()?.let { compass ->
            val off = Math.abs((((compass - course) % 360 + 540) % 360) - 180)
            val now = SystemClock.elapsedRealtime()
            if (off > 40f) {
                if (headingOffSince == 0L) headingOffSince = now
                if (now - headingOffSince > 8000) forget("heading disagrees with GPS")
            } else headingOffSince = 0L
        }

        // the slowly smoothed up vector; none yet → nothing to learn
        val up = upSlow ?: return

        val f = forward; val u = carUp
        // learn fast for the first 30 samples, then slowly
        val k = if (learned < 30) 0.15 else 0.03
        val nf = if (f == null) target else DoubleArray(3) { f[it] * (1 - k) + target[it] * k }
        // nf is not normalized here; the projection below is normalized afterwards.
        val nu = if (u == null) up else norm(DoubleArray(3) { u[it] * (1 - k) + up[it] * k })

        // keep forward perpendicular to up
        val d = nf[0] * nu[0] + nf[1] * nu[1] + nf[2] * nu[2]
        forward = norm(doubleArrayOf(nf[0] - d * nu[0], nf[1] - d * nu[1], nf[2] - d * nu[2]))
        carUp = nu
        if (learned < 1000) learned++
        if (SystemClock.elapsedRealtime() - savedAt > 60_000) save()
    }

    private fun save() {
        savedAt = SystemClock.elapsedRealtime()
        val f = forward; val u = carUp
        // savedAt is updated even when nothing can be written yet, so the next attempt also waits
        // 60 s.
        if (f == null || u == null) return
        prefs.edit().putString("forward", f.joinToString(",")).putString("up", u.joinToString(","))
            .putInt("learned2", learned).apply()
    }

    /** The car's heading in degrees, or null while the sensor is stale, the phone is not steady or too little is learned */
    fun heading(): Float? {
        val f = forward ?: return null
        if (!fresh() || !steady() || learned < 15) return null
        val w = toWorld(f)
        // forward points within ~17° of straight up or down: no usable direction
        if (kotlin.math.sqrt(w[0] * w[0] + w[1] * w[1]) < 0.3) return null
        // atan2 of east over north gives degrees clockwise from north, and adding 360 before % 360
        // keeps the result in 0..360, so world (1, 0) gives 90.
        return ((Math.toDegrees(atan2(w[0], w[1])) + 360) % 360).toFloat()
    }

    fun rawHeading(): Float? {
        // Uses no learned axes, so it gives a direction before anything is learned.
        if (!fresh() || !steady()) return null
        // the screen's top edge in phone coordinates, by display rotation
        val displayRotation = try {
            @Suppress("DEPRECATION")
            context.getSystemService(android.view.WindowManager::class.java).defaultDisplay.rotation
        } catch (_: Exception) { android.view.Surface.ROTATION_0 }

        // Picks the phone axis that is the screen's top edge for each display rotation.
        val phoneHead = when (displayRotation) {
            android.view.Surface.ROTATION_0 -> doubleArrayOf(0.0, 1.0, 0.0)
            android.view.Surface.ROTATION_90 -> doubleArrayOf(1.0, 0.0, 0.0)
            android.view.Surface.ROTATION_180 -> doubleArrayOf(0.0, -1.0, 0.0)
            android.view.Surface.ROTATION_270 -> doubleArrayOf(-1.0, 0.0, 0.0)
            else -> doubleArrayOf(0.0, 1.0, 0.0)
        }

        // use whichever of the screen's top edge and the axis out of the phone's back lies flatter in the world
        val top = toWorld(phoneHead)
        val back = toWorld(doubleArrayOf(0.0, 0.0, -1.0))
        // The axis with the larger horizontal length wins: a phone lying flat votes with its top
        // edge, one standing upright with its back.
        val vote = if (back[0] * back[0] + back[1] * back[1] > top[0] * top[0] + top[1] * top[1]) back else top
        return ((Math.toDegrees(atan2(vote[0], vote[1])) + 360) % 360).toFloat()
    }

    /** The road's slope in degrees, positive uphill, once 40 samples are learned */
    fun slope(): Float? {
        val f = forward ?: return null
        if (!fresh() || !steady() || learned < 40) return null
        // The clamp keeps asin from returning NaN when rounding pushes z just past ±1; a world z
        // of 0.1 gives about 5.7°.
        return Math.toDegrees(asin(toWorld(f)[2].coerceIn(-1.0, 1.0))).toFloat()
    }

    fun roll(): Float? {
        val f = forward ?: return null
        val u = carUp ?: return null
        if (!fresh() || !steady() || learned < 40) return null
        // side axis = forward × carUp
        val side = norm(doubleArrayOf(
            f[1] * u[2] - f[2] * u[1], f[2] * u[0] - f[0] * u[2], f[0] * u[1] - f[1] * u[0]))
        // Positive when the right side sits lower: a world z of −0.1 for side gives about 5.7°.
        return Math.toDegrees(asin((-toWorld(side)[2]).coerceIn(-1.0, 1.0))).toFloat()
    }

    /** For diagnostics: "learning" / "unsteady" / "ok" */
    fun state() = when {
        // Checked first, so a stale or moving phone reports unsteady even when fully learned.
        !fresh() || !steady() -> "unsteady"
        learned < 40 -> "learning"
        else -> "ok"
    }

    private fun norm(v: DoubleArray): DoubleArray {
        val n = kotlin.math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        // A near-zero vector is returned unchanged rather than divided by zero.
        return if (n > 1e-9) doubleArrayOf(v[0] / n, v[1] / n, v[2] / n) else v
    }

    private fun angle(a: DoubleArray, b: DoubleArray): Double {
        val dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
        // The clamp keeps acos defined when rounding pushes dot past ±1, giving a result from 0 to
        // 180.
        return Math.toDegrees(acos(dot.coerceIn(-1.0, 1.0)))
    }
}
