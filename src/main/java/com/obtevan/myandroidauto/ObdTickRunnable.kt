package com.obtevan.myandroidauto

/**
 * The 1-second periodic tick for [MainActivity]: refreshes the OBD link
 * state and reposts itself.
 */
class ObdTickRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.showObdLink()
        // This reposts the same instance, so one removeCallbacks(this) on the handler ends the
        // loop.
        activity.handler.postDelayed(this, 1000)
    }
}
