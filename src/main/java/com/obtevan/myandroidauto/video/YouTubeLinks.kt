package com.obtevan.myandroidauto.video

import com.obtevan.myandroidauto.account.Account
import java.net.URLEncoder

/** Where the shared history server (history.php) lives; account.php sits beside it. */
object YouTubeLinks {
    private const val DEFAULT = "https://mycarconnect.example/history.php"

    fun sharedHistoryUrl(): String = DEFAULT

    /** The signed-in user's history URL, with the token in its query; "" when signed out. */
    fun historyUrl(): String {
        val token = Account.currentToken
        if (token.isEmpty()) return ""
        return sharedHistoryUrl() + "?token=" + URLEncoder.encode(token, "UTF-8")
    }
}
