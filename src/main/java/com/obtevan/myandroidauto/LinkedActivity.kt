package com.obtevan.myandroidauto

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.CarSession

/**
 * A screen that uses the car link's session. From onStart to onStop it picks the session up from
 * CarLinkService (starting the service first when [startsLink]), calls [onLinked] each time one
 * arrives, and calls [refresh] every second, with or without a session.
 */
abstract class LinkedActivity : Activity() {

    /** Whether opening this screen starts the link; false only attaches to a running one. */
    open val startsLink = true

    var session: CarSession? = null
        private set

    /** The main looper's handler; subclasses post their own loops on it too. */
    val handler = Handler(Looper.getMainLooper())

    private val ticker = object : Runnable {
        override fun run() {
            val s = CarLinkService.session
            if (s !== session) {
                session = s
                if (s != null) onLinked()
            }
            refresh()
            handler.postDelayed(this, 1000)
        }
    }

    /** Redraws from the session (or without one). */
    open fun refresh() {}

    /** The session has just become available. */
    open fun onLinked() {}

    override fun onStart() {
        super.onStart()
        if (startsLink) runCatching { startService(Intent(this, CarLinkService::class.java)) }
        handler.post(ticker)
    }

    override fun onStop() {
        handler.removeCallbacks(ticker)
        session = null
        super.onStop()
    }
}
