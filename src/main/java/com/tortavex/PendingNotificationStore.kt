/*
 * Holds at most one URL in its own private preferences file. saveUrl writes it, a later save
 * overwrites an unread one, and consumeUrl reads it once.
 */
package com.tortavex

import android.content.Context

object PendingNotificationStore {
    private const val PREFS_NAME = "hsf_pending_notification"
    private const val KEY_URL = "url"

    fun saveUrl(context: Context, url: String) {
        // Blank input is ignored, so it cannot overwrite a stored URL.
        if (url.isBlank()) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL, url)
            .apply()
    }

    /**
     * Reads and then removes the URL, so a second call returns null until saveUrl runs again.
     */
    fun consumeUrl(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val url = prefs.getString(KEY_URL, null)
        prefs.edit().remove(KEY_URL).apply()
        return url
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
