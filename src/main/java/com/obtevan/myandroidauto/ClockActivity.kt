package com.obtevan.myandroidauto

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager

/**
 * The full-screen clock on the phone: the design, colour and smoothness kept in prefs "clock"
 * (the same the dashboard's clock card uses); a swipe changes the design and keeps it, a tap closes.
 */
class ClockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val p = getSharedPreferences("clock", MODE_PRIVATE)
        ClockView.slideMs = getSharedPreferences("carsession", MODE_PRIVATE)
            .getInt("clockSeconds", 5).coerceIn(2, 600) * 1000L
        setContentView(ClockView(this).apply {
            design = p.getInt("design", 0); white = p.getBoolean("white", false)
            smooth = p.getBoolean("smooth", false)
            onDesignSwiped = { d -> p.edit().putInt("design", d).apply() }
            setOnClickListener { finish() }
        })
    }
}
