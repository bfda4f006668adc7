package com.obtevan.myandroidauto

import android.app.AlertDialog

import com.obtevan.myandroidauto.account.Account

import org.json.JSONObject

/** Stores the user into the account, runs the follow-up, and refreshes the screen. */
class SaveUserAction(
    private val account: Account,
    private val activity: MainActivity,
    private val done: () -> Unit,
    private val edit: AlertDialog,
) : (JSONObject) -> Unit {
    /**
     * Saves first so done() and showAccount see the new user; the edit dialog closes before the
     * toast.
     */
    override fun invoke(user: JSONObject) {
        account.saveUser(activity, user)
        done()
        edit.dismiss()
        activity.showAccount()
        activity.toast(activity.getString(R.string.account_saved))
    }
}
