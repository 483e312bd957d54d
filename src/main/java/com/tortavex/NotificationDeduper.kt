/*
 * Suppresses repeat notifications by storing, in private SharedPreferences, the time each key was
 * last allowed through.
 */
package com.tortavex

import android.content.Context
import java.util.Locale

object NotificationDeduper {

    private const val PREFS_NAME = "hsf_notification_deduper"
    /**
     * Six hours, which is 21,600,000 ms.
     */
    private const val DEDUPE_WINDOW_MS = 6L * 60L * 60L * 1000L

    /**
     * Example: a key posted at 10:00 is refused at 12:00 and allowed again at 16:01, which also
     * resets its timestamp. A refused call leaves the stored time unchanged. Blank keys always
     * pass and store nothing.
     */
    fun shouldPost(context: Context, key: String): Boolean {
        val cleanKey = key.trim().lowercase(Locale.ROOT)
        if (cleanKey.isBlank()) return true

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Keys are stored by String.hashCode, so the preference name has a fixed short form
        // whatever the key length.
        val storageKey = "posted_${cleanKey.hashCode()}"
        val now = System.currentTimeMillis()
        val previous = prefs.getLong(storageKey, 0L)

        if (previous > 0L && now - previous < DEDUPE_WINDOW_MS) {
            return false
        }

        prefs.edit()
            .putLong(storageKey, now)
            .apply()

        return true
    }

    /**
     * A non-blank URL alone identifies the notification. Otherwise title and body are joined, so
     * only identical text counts as a repeat.
     */
    fun keyFor(title: String, body: String, url: String?): String {
        return if (!url.isNullOrBlank()) {
            url
        } else {
            "${title}|${body}"
        }
    }
}
