package com.obtevan.myandroidauto.obd

import android.media.AudioManager
import android.media.ToneGenerator

/** Short alert tones for a breached tile: one for over the speed limit, another for low km/L. */
object Beeper {
    /** Null when the phone has no audio to give; the beeps are then silent. */
    private val tones: ToneGenerator? by lazy {
        try { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) } catch (e: RuntimeException) { null }
    }

    /** A double beep. */
    fun speed() = play(ToneGenerator.TONE_PROP_BEEP2, 400)

    /** A single lower tone. */
    fun mileage() = play(ToneGenerator.TONE_PROP_NACK, 300)

    private fun play(tone: Int, ms: Int) {
        runCatching { tones?.startTone(tone, ms) }
    }
}
