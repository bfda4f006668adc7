/*
 * Keeps only the newest message-like notification from other apps, stored as a small JSON record
 * in private preferences. Each qualifying post overwrites the one before it under a single key.
 * current reads that record back and returns it only while it is fresh. The listener and its
 * readers share state only through the preferences file from prefs, so callers never need the
 * service instance.
 */
package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.content.SharedPreferences
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONObject

/**
 * Stores the latest incoming message so the car can show it. Needs notification access; ignores our own
 * notifications and ongoing ones.
 */
class NotificationWatcher : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName || sbn.isOngoing) return
        val extras = sbn.notification.extras ?: return
        val title = extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString().orEmpty()
        if (title.isBlank() && text.isBlank()) return
        val category = sbn.notification.category
        // A null category passes, so apps that set no category still count; only a set category
        // outside these four is dropped.
        if (category != null && category !in setOf(
                android.app.Notification.CATEGORY_MESSAGE,
                android.app.Notification.CATEGORY_CALL,
                android.app.Notification.CATEGORY_EMAIL,
                android.app.Notification.CATEGORY_SOCIAL,
            )
        ) return

        val app = try {
            val ai = packageManager.getApplicationInfo(sbn.packageName, 0)
            packageManager.getApplicationLabel(ai).toString()
        } catch (_: Exception) {
            sbn.packageName
        }
        // The text is cut to 120 characters but the title is kept whole. "at" is wall-clock time
        // so that current can age the record.
        prefs(this).edit().putString(
            KEY,
            JSONObject()
                .put("app", app)
                .put("title", title)
                .put("text", text.take(120))
                .put("at", System.currentTimeMillis())
                .toString(),
        ).apply()
    }

    companion object {
        private const val KEY = "latest"
        fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("notices", MODE_PRIVATE)

        /** The most recent message if it arrived in the last maxAgeMs. */
        fun current(context: Context, maxAgeMs: Long = 10_000L): JSONObject? {
            val obj = try {
                // A missing key and unparsable JSON both give null instead of throwing.
                val raw = prefs(context).getString(KEY, null) ?: return null
                JSONObject(raw)
            } catch (_: Exception) {
                return null
            }
            // With the default, a record stored at 1,000,000 and read at 1,009,999 is 9,999 ms
            // old, so it is returned; read at 1,010,000 it gives null. A missing "at" reads as 0,
            // so such a record is always stale.
            return if (System.currentTimeMillis() - obj.optLong("at") < maxAgeMs) obj else null
        }
    }
}
