package com.obtevan.myandroidauto

import android.widget.SeekBar

import com.obtevan.myandroidauto.carlink.CarSession

/** Sets volume from a seek bar. */
class SetVolumeFromBar(private val bar: SeekBar) : (CarSession) -> Unit {
    /**
     * Progress is used directly as volume, read at run time, not build time.
     */
    override fun invoke(it: CarSession) {
        it.volume = bar.progress
    }
}
