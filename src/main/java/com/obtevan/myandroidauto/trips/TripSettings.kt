package com.obtevan.myandroidauto.trips

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.obtevan.myandroidauto.R

/**
 * The trips screen's settings: when drives are recorded (the switches of [TripLog.records]), and
 * the location permissions recording needs. Request 42 asks for location, 43 then for location in
 * the background; the activity hands both answers back to [askPermissions].
 */
object TripSettings {
    private const val ASK_LOCATION = 42
    private const val ASK_BACKGROUND = 43

    private val MODES = listOf(
        TripLog.REC_CAR to R.string.trip_mode_car,
        TripLog.REC_NO_CAR to R.string.trip_mode_always,
        TripLog.REC_NAVIGATING to R.string.trip_mode_nav,
        TripLog.REC_UNIT to R.string.trip_mode_unit)

    /** The four recording modes as ticks; OK saves them and, when any is on, asks for location. */
    fun show(activity: Activity) {
        val on = BooleanArray(MODES.size) { TripLog.records(activity, MODES[it].first) }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.trip_mode_title)
            .setMultiChoiceItems(MODES.map { activity.getString(it.second) }.toTypedArray(), on) { _, i, c -> on[i] = c }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                MODES.forEachIndexed { i, (key, _) -> TripLog.setRecords(activity, key, on[i]) }
                if (on.any { it }) askPermissions(activity, 0)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Carries the permission steps on after [requestCode] was answered (any other code starts
     * them): without location it explains and asks (42), or, just refused, points to the app's
     * settings; with it, asks once for the background (43) where the system has that permission.
     */
    fun askPermissions(activity: Activity, requestCode: Int) {
        fun has(p: String) = activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
        when {
            !has(Manifest.permission.ACCESS_FINE_LOCATION) && requestCode == ASK_LOCATION ->
                AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(R.string.trip_needs_location)
                    .setMessage(R.string.trip_needs_location_text)
                    .setPositiveButton(R.string.open_settings) { _, _ ->
                        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.packageName, null)))
                    }
                    .setNegativeButton(android.R.string.cancel, null).show()
            !has(Manifest.permission.ACCESS_FINE_LOCATION) ->
                disclose(activity, R.string.disclose_trips_title, R.string.disclose_trips, ASK_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            Build.VERSION.SDK_INT >= 29 && requestCode != ASK_BACKGROUND &&
                !has(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ->
                disclose(activity, R.string.disclose_background_title, R.string.disclose_background,
                    ASK_BACKGROUND, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    private fun disclose(activity: Activity, title: Int, text: Int, code: Int, vararg permissions: String) {
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(R.string.disclose_continue) { _, _ -> activity.requestPermissions(arrayOf(*permissions), code) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
