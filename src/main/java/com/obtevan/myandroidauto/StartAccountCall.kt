package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.account.Account

import org.json.JSONObject

/** Makes the account's "start" call for [email]. */
class StartAccountCall(
    private val account: Account,
    private val email: String,
) : () -> JSONObject {
    /**
     * The request body holds only the email; the reply comes back unchanged.
     */
    override fun invoke(): JSONObject =
        account.call("start", JSONObject().put("email", email))
}
