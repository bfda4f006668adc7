/*
 * Feeds a CompassView from the linked session each time refresh runs. It chooses the heading
 * source by whether a car is connected and whether the vehicle is moving. OBD speed, mileage and
 * their colours are pushed first in every case. The car branch then adds slope and roll from the
 * car's attitude. The screen stays on while shown, and a tap anywhere closes it.
 */
package com.obtevan.myandroidauto

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * The full-screen compass on the phone. With no car on the link the phone's own
 * sensors drive it (GPS course while moving); with a car linked, the car's attitude
 * gives the heading when still and the GPS course when moving.
 */
class CompassActivity : LinkedActivity() {

    private lateinit var compass: CompassView

    override val startsLink = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        compass = CompassView(this)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(compass, FrameLayout.LayoutParams(-1, -1))
            setOnClickListener { finish() }     // tap anywhere to go back
        })
    }

    override fun refresh() {
        val s = session
        val obd = s?.obdJson()

        // Speedometer: the OBD speed and its colour (0 = none, falls back to white).
        compass.obdSpeed = if (obd?.has("speed") == true) obd.optInt("speed") else null
        // A colour of 0, or no OBD data at all, gives white.
        compass.obdSpeedColour = obd?.optInt("speedColour", 0)?.takeIf { it != 0 } ?: Color.WHITE

        // Vehicle mileage: the OBD value wins; otherwise the session's own estimate.
        val m = when {
            obd?.has("mileage") == true -> obd.optInt("mileage")
            s != null -> s.mileageNow()
            else -> 0
        }
        // A present OBD mileage is used even when it is 0, and any value of 0 or below hides the
        // readout.
        compass.obdMileage = if (m > 0) m else null
        compass.obdMileageColour = obd?.optInt("mileageColour", 0)?.takeIf { it != 0 } ?: Color.WHITE

        if (s == null || !s.isCarConnected()) {
            // No car on the link: the phone's sensors drive the scene, and the GPS
            // course takes over the heading while moving.
            compass.sensorTilt = true
            compass.followSensor(true)
            val nav = s?.nav
            if (nav != null && nav.speedKmh >= 5f)
                compass.course(nav.bearing, nav.speedKmh)
            return
        }
        compass.sensorTilt = false
        val nav = s.nav
        // Moving means at least 5 km/h with a known bearing, the same speed threshold the
        // phone-only branch uses.
        val stationary = nav.speedKmh < 5f || nav.bearing == null
        val sensor = s.attitude?.heading() ?: s.attitude?.rawHeading()
        // A car on the link: its compass is the heading source while still.
        compass.followSensor(false)
        when {
            // When the vehicle is still and the car gives no heading, the heading is left where it
            // was.
            stationary && sensor != null -> compass.heading = sensor
            !stationary -> compass.course(nav.bearing, nav.speedKmh)
        }
        compass.slope = s.attitude?.slope()
        compass.roll = s.attitude?.roll()       // null = flat
    }

    override fun onStop() {
        // Stops the view following the phone's sensors while the screen is not visible.
        compass.followSensor(false)
        super.onStop()
    }
}
