package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.account.Account

import org.json.JSONObject

/** Sends [body] to the profile call and returns the user it answers with. */
class FetchUser(
    private val account: Account,
    private val body: JSONObject,
) : () -> JSONObject {
    /**
     * Throws JSONException if the reply has no "user" object.
     */
    override fun invoke(): JSONObject = account.call("profile", body).getJSONObject("user")
}
