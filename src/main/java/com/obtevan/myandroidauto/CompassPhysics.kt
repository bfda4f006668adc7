/*
 * Holds the angle arithmetic, sphere projection and spring integration behind the compass drawing.
 * LiquidSpring's angular methods rely on angleDiff and normalizeAngle, so a heading crossing north
 * travels the short way. The projection functions write into a caller-owned SpherePoint, which
 * lets a frame reuse one instance instead of allocating.
 */
package com.obtevan.myandroidauto

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Pure physics and geometry helpers for the compass [CompassView]. Everything here
 * is deterministic and touches no Android class.
 */
object CompassPhysics {

    /** Shortest signed arc from [from] to [to], degrees in [-180, 180). */
    fun angleDiff(to: Float, from: Float): Float = ((to - from) % 360f + 540f) % 360f - 180f

    /** Wrap a bearing into [0, 360). */
    fun normalizeAngle(deg: Float): Float = ((deg % 360f) + 360f) % 360f

    /** Limb attenuator: 0 for `z<=0`, rising to full at `z >= 0.34`. */
    fun limbFactor(z: Float): Float {
        if (z <= 0f) return 0f
        val t = (z / 0.34f).coerceIn(0f, 1f)
        // This eases out: z = 0.17 gives t = 0.5 and a factor of 0.75, and any z from 0.34 up
        // gives 1.
        return t * (2f - t)
    }

    /**
     * Orthographic-project one point of the unit sphere, tilted by [cosP]/[sinP]
     * about X. Writes into [out] (no allocation); visible only when `out.z > 0`.
     */
    fun project(relRad: Double, latRad: Double, cosP: Double, sinP: Double, out: SpherePoint) {
        val cosLat = cos(latRad); val sinLat = sin(latRad)
        val cosRel = cos(relRad); val sinRel = sin(relRad)
        // relRad 0 and latRad 0 give (0, 0, 1), the point facing the viewer before the tilt.
        val lx = cosLat * sinRel            // spherical → local vector
        val ly = sinLat
        val lz = cosLat * cosRel
        // Pitch-only tilt about X.
        out.x = lx.toFloat()
        // Rotation about X mixes only y and z; x is unchanged by pitch.
        out.y = (ly * cosP + lz * sinP).toFloat()
        out.z = (-ly * sinP + lz * cosP).toFloat()
    }

    /**
     * Same projection as [project], but also writes the screen-plane components of
     * the tangent frame: east ([SpherePoint.ex]/[SpherePoint.ey]) and north along
     * the meridian ([SpherePoint.nx]/[SpherePoint.ny]).
     */
    fun projectWithTangent(relRad: Double, latRad: Double, cosP: Double,
                           sinP: Double, out: SpherePoint) {
        val cosLat = cos(latRad); val sinLat = sin(latRad)
        val cosRel = cos(relRad); val sinRel = sin(relRad)
        val lx = cosLat * sinRel            // spherical → local vector
        val ly = sinLat
        val lz = cosLat * cosRel
        // Pitch-only tilt about X.
        out.x = lx.toFloat()
        out.y = (ly * cosP + lz * sinP).toFloat()
        out.z = (-ly * sinP + lz * cosP).toFloat()
        // east = ∂p/∂relRad, north = ∂p/∂latRad, both tilted the same way.
        out.ex = cosRel.toFloat()
        out.ey = (-sinRel * sinP).toFloat()
        out.nx = (-sinLat * sinRel).toFloat()
        out.ny = (cosLat * cosP - sinLat * cosRel * sinP).toFloat()
    }

    /** One projected point: orthographic position on the unit sphere plus
     *  the screen-plane components of the surface tangent frame. */
    class SpherePoint {
        var x = 0f
        var y = 0f
        var z = 0f
        var ex = 0f
        var ey = 0f
        var nx = 0f
        var ny = 0f
    }

    /**
     * A damped spring defined by a natural frequency [omega] and a damping ratio
     * [zeta] (<1). Integrated in closed form, so it is frame-rate independent.
     */
    class LiquidSpring(omega: Float, zeta: Float) {
        /**
         * alpha is the envelope's decay rate and omegaD the damped oscillation frequency. For
         * example, omega 10 and zeta 0.5 give alpha 5 and omegaD ≈ 8.66. zeta must stay below 1:
         * at 1, omegaD is 0 and the steps divide by it; above 1, the square root is NaN.
         */
        private val alpha = (zeta * omega).toDouble()
        private val omegaD = (sqrt(1f - zeta * zeta) * omega).toDouble()
        var value = 0f
            private set
        var velocity = 0f
            private set

        /** Snap to a state with zero velocity. */
        fun snap(v: Float) { value = v; velocity = 0f }

        /** Snap to an angle (normalised into [0, 360)) with zero velocity. */
        fun snapAngle(deg: Float) { value = normalizeAngle(deg); velocity = 0f }

        /** Advance one frame toward [target] for [dtSec] (non-angular value). */
        fun stepLinear(target: Float, dtSec: Float) {
            val e0 = (value - target).toDouble(); val v0 = velocity.toDouble()
            val decay = exp(-alpha * dtSec); val ot = omegaD * dtSec
            // The error follows e^(-alpha t)(e0 cos omegaD t + b sin omegaD t), with b chosen so
            // the slope at t = 0 equals the current velocity. The new velocity is that slope at
            // dtSec.
            val c = cos(ot); val s = sin(ot); val b = (alpha * e0 + v0) / omegaD
            val e = (e0 * c + b * s) * decay
            velocity = (((omegaD * b - alpha * e0) * c - (omegaD * e0 + alpha * b) * s) * decay).toFloat()
            value = target + e.toFloat()
        }

        /** Advance one frame toward an angle [target], travelling the short way
         *  round and keeping [value] in [0, 360). */
        fun stepAngle(target: Float, dtSec: Float) {
            // value 350 with target 10 gives e0 = (340 + 540) % 360 − 180 = −20, so the spring
            // swings forward through north rather than back 340°.
            val e0 = angleDiff(value, target).toDouble(); val v0 = velocity.toDouble()
            val decay = exp(-alpha * dtSec); val ot = omegaD * dtSec
            val c = cos(ot); val s = sin(ot); val b = (alpha * e0 + v0) / omegaD
            val e = decay * (e0 * c + b * s)
            velocity = (((omegaD * b - alpha * e0) * c - (omegaD * e0 + alpha * b) * s) * decay).toFloat()
            // With e still near −20, the sum is −10, which normalizeAngle wraps to 350.
            value = normalizeAngle(target + e.toFloat())
        }

        /** Settled at a non-angular [target]. */
        fun isSettledLinear(target: Float) =
            abs(target - value) <= POS_EPS && abs(velocity) <= VEL_EPS

        /** Settled at an angle [target]: the shortest-way error is within
         *  [POS_EPS] and the spring is still. */
        fun isSettledAngle(target: Float) =
            abs(angleDiff(target, value)) <= POS_EPS && abs(velocity) <= VEL_EPS

        /**
         * POS_EPS is in the value's own units (degrees for angles), and VEL_EPS is in those units
         * per second.
         */
        private companion object {
            const val POS_EPS = 0.03f
            const val VEL_EPS = 0.05f
        }
    }
}
