package com.obtevan.myandroidauto

import android.app.AlertDialog

import org.json.JSONObject

/** Asks for the emailed code once the account call has answered. */
class AskEmailCodeAfterEdit(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val name: String,
    private val email: String,
    private val mobile: String,
) : (JSONObject) -> Unit {
    /**
     * The reply is ignored; its arrival alone triggers asking for the code.
     */
    override fun invoke(it: JSONObject) { activity.askEmailCode(dialog, name, email, mobile) }
}
