package com.obtevan.myandroidauto

import android.app.AlertDialog

/**
 * Displays a dialog when log out failed that lists the details.
 */
class AccountLogOutErrorHandler(
    private val activity: MainActivity
) : (String) -> Unit {

    /**
     * The error text is formatted into the log-out-failed string. OK only dismisses and takes no
     * callback.
     */
    override fun invoke(err: String) {
        AlertDialog.Builder(
            activity,
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setMessage(activity.getString(R.string.account_log_out_failed, err))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

}
