/*
 * Slider listener that shows the raw progress as mileage visibility and passes it to ObdLink when
 * the user moves the slider.
 */
package com.obtevan.myandroidauto

import android.widget.SeekBar
import android.widget.TextView

import com.obtevan.myandroidauto.obd.ObdLink

/** Owns the mileage visibility slider. */
class MileageVisibilityListener(
    private val visLabel: TextView,
    private val activity: MainActivity,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        visLabel.text = activity.getString(R.string.mileage_visibility, progress)
        // Progress set by code updates only the label, with no ObdLink write.
        if (fromUser) ObdLink.setMileageVisibility(activity, progress)
    }

    override fun onStartTrackingTouch(bar: SeekBar) {}
    override fun onStopTrackingTouch(bar: SeekBar) {}
}
