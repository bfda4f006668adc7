package com.obtevan.myandroidauto.account

import android.content.Context
import android.content.SharedPreferences

import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.video.YouTubeLinks

import java.io.IOException

import org.json.JSONObject

/**
 * The signed-in session — a token in shared prefs plus the current
 * user's profile.
 *
 * Backend: account.php on the same server as the shared watch history
 * (history.php).
 *
 * Every call is a POST of JSON.
 */
object Account {

    /**
     * Also holds "uploadedAt", written by UserData; this file is not in UserData's list, so a
     * snapshot, clear or restore never touches the session or the claim flag.
     */
    private const val PREFS = "account"

    /** The current session token, mirrored from the stored prefs. */
    @Volatile
    var currentToken: String = ""
        private set

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun token(context: Context): String = prefs(context).getString("token", "") ?: ""
    /**
     * Reads the stored prefs, not currentToken, so it holds even before load runs.
     */
    fun loggedIn(context: Context): Boolean = token(context).isNotEmpty()
    fun name(context: Context): String = prefs(context).getString("name", "") ?: ""
    fun email(context: Context): String = prefs(context).getString("email", "") ?: ""
    fun mobile(context: Context): String = prefs(context).getString("mobile", "") ?: ""
    fun userId(context: Context): String = prefs(context).getString("id", "") ?: ""

    /** Load the stored session token into [currentToken]. */
    fun load(context: Context) { currentToken = token(context) }

    /** The account service URL: the same configured server as shared
     * watch history but the account API. */
    fun url(): String =
        YouTubeLinks.sharedHistoryUrl().replace("history.php", "account.php")

    /** One JSON POST. Returns the decoded JSON reply; a failure throws
     * with the server's error message when one can be found, otherwise
     * with the original message. */
    fun call(action: String, body: JSONObject = JSONObject()): JSONObject {
        val u = url()
        // An empty shared-history URL gives an empty result here, so that reads as no server set.
        if (u.isEmpty()) throw IOException("No server is set for accounts")
        // Changes the caller's object, and replaces any "action" key it already had.
        body.put("action", action)
        return try {
            JSONObject(Http.post(u, body.toString(), "application/json"))
        } catch (e: IOException) {
            // The exception message may carry the server's reply; prefer
            // its {"error":"…"} when it is JSON.
            val m = e.message ?: ""
            // A message that is not a JSON object throws here; a reply without "error" gives "".
            val said = try {
                JSONObject(m).optString("error")
            } catch (_: Exception) {
                // A server error line is JSON but not whole: grab just
                // the error text.
                Regex("^\\{\"error\":\"(.*)").find(m)?.groupValues?.get(1)
                    ?.removeSuffix("\"}")?.replace("\\r", "")
                    ?.replace("\\n", " ")?.replace("\\/", "/")
                    ?.let { "$it…" } ?: ""
            }
            // Server text first, then the original message, then fixed text.
            throw IOException(said. ifEmpty { e.message ?: "Could not reach the server" })
        }
    }

    /** Store a session. */
    fun saveLogin(context: Context, token: String, user: JSONObject) {
        // commit writes before returning, so the token is on disk before currentToken changes.
        prefs(context).edit()
            .putString("token", token)
            .putString("id", user.optString("id"))
            .putString("name", user.optString("name"))
            .putString("email", user.optString("email"))
            .putString("mobile", user.optString("mobile"))
            .commit() // synchronous write
        currentToken = token
    }

    /** Update stored profile fields. */
    fun saveUser(context: Context, user: JSONObject) {
        // Token and id stay as they are; a field missing from user is stored as "".
        prefs(context).edit()
            .putString("name", user.optString("name"))
            .putString("email", user.optString("email"))
            .putString("mobile", user.optString("mobile"))
            .commit()
    }

    /** Drop the local session. */
    fun forget(context: Context) {
        // "claimed" and "uploadedAt" are left in place.
        prefs(context).edit()
            .remove("token").remove("id").remove("name")
            .remove("email").remove("mobile")
            .commit()
        currentToken = ""
    }

    // MARK: one-time phone-data claim

    /** Whether this phone's local data has already been claimed by an
     * account. Kept across [forget]. */
    fun phoneDataClaimed(context: Context): Boolean =
        prefs(context).getBoolean("claimed", false)

    /** Remember that this phone's data has been claimed. */
    fun claimPhoneData(context: Context) {
        prefs(context).edit().putBoolean("claimed", true).commit()
    }
}
