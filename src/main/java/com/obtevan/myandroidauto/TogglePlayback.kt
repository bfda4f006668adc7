package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/**
 * Play/pause button: pauses when playing and heard, otherwise marks a phone
 * start and resumes.
 */
class TogglePlayback(private val activity: MainActivity) : (CarSession) -> Unit {
    /**
     * Playing but not heard counts as stopped, so it takes the resume branch.
     */
    override fun invoke(s: CarSession) {
        if (s.isPlaying() && activity.heard(s)) {
            s.pause()
        } else {
            s.markPhoneStart()
            s.resume()
        }
    }
}
