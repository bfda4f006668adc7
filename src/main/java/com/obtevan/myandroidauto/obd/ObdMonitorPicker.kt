package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import com.obtevan.myandroidauto.R

/** Lets the driver tick up to [MAX] readings for the tiles; they are shown in the list's order. */
object ObdMonitorPicker {
    private const val MAX = 8

    fun show(activity: Activity, onDone: () -> Unit) {
        val params = ObdParams.ALL
        val saved = ObdLink.monitorIds(activity)
        // The dialog keeps this array up to date as boxes are ticked.
        val checked = BooleanArray(params.size) { params[it].id in saved }
        val labels = params.map { if (it.unit.isEmpty()) it.name else "${it.name} (${it.unit})" }.toTypedArray()
        fun title() = activity.getString(R.string.obd_monitor_title) + " — " +
            activity.getString(R.string.obd_monitor_count, checked.count { it }, MAX)
        var dialog: AlertDialog? = null
        dialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title())
            .setMultiChoiceItems(labels, checked) { _, which, on ->
                // One past the limit is unticked again.
                if (on && checked.count { it } > MAX) {
                    checked[which] = false
                    dialog?.listView?.setItemChecked(which, false)
                    Toast.makeText(activity, activity.getString(R.string.obd_monitor_max, MAX), Toast.LENGTH_SHORT).show()
                }
                dialog?.setTitle(title())
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ObdLink.setMonitorIds(activity, params.filterIndexed { i, _ -> checked[i] }.map { it.id })
                onDone()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
