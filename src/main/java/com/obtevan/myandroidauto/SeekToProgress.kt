package com.obtevan.myandroidauto

import android.widget.SeekBar

import com.obtevan.myandroidauto.carlink.CarSession

/** Seeks the current track to the seek bar's position. */
class SeekToProgress(private val bar: SeekBar) : (CarSession) -> Unit {
    /**
     * Reads the bar's progress when run, not when this was built.
     */
    override fun invoke(it: CarSession) { it.seek(bar.progress) }
}
