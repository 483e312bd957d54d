/*
 * Caches one stream URL per mount together with its expiry in epoch seconds. The URL is returned
 * only while more than 300 seconds of validity remain.
 */
package com.tortavex

import android.content.Context

object StreamUrlCache {

    private const val PREFS_NAME = "hsf_stream_url_cache"
    private const val EXPIRY_BUFFER_SECONDS = 300L

    fun save(
        context: Context,
        mount: String,
        url: String,
        expires: Long
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("${mount}_url", url)
            .putLong("${mount}_expires", expires)
            .apply()
    }

    fun getValidUrl(
        context: Context,
        mount: String
    ): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val url = prefs.getString("${mount}_url", null)
        val expires = prefs.getLong("${mount}_expires", 0L)

        val now = System.currentTimeMillis() / 1000L

        // The clock is converted to seconds. With now at 1000, an expiry of 1301 passes and 1300
        // fails. A missing expiry reads as 0 and fails.
        val isValid = !url.isNullOrBlank() &&
                expires > now + EXPIRY_BUFFER_SECONDS

        return if (isValid) url else null
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
