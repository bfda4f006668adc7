/*
 * Slider listener that shows the mileage size in a label and passes it to ObdLink only when the
 * user moves the slider.
 */
package com.obtevan.myandroidauto

import android.widget.SeekBar
import android.widget.TextView

import com.obtevan.myandroidauto.obd.ObdLink

/** Owns the mileage size slider; the size is the progress plus 20. */
class MileageSizeListener(
    private val sizeLabel: TextView,
    private val activity: MainActivity,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // Turns the zero-based progress into a size, so progress 0 gives size 20 and progress 30
        // gives 50.
        val size = progress + 20
        sizeLabel.text = activity.getString(R.string.mileage_size, size)
        // Changes made by code only refresh the label and are not passed to ObdLink.
        if (fromUser) ObdLink.setMileageSize(activity, size)
    }

    override fun onStartTrackingTouch(bar: SeekBar) {}
    override fun onStopTrackingTouch(bar: SeekBar) {}
}
