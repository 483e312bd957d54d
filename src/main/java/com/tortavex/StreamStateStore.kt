/*
 * Keeps stream playback state in one private preferences file: the set of feeds marked active and,
 * for each feed, a start time in epoch milliseconds under a prefixed key. Writes use apply, so the
 * in-memory values update at once and the disk write happens later. clear removes both kinds of
 * entry together.
 */
package com.tortavex

import android.content.Context

object StreamStateStore {

    private const val PREFS_NAME = "hsf_stream_state"
    private const val KEY_ACTIVE_FEEDS = "active_feeds"
    private const val KEY_STARTED_PREFIX = "started_at_"

    fun saveActiveFeeds(context: Context, feeds: Set<String>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_ACTIVE_FEEDS, feeds)
            .apply()
    }

    /**
     * Returns an empty set when nothing was saved; the elvis also covers a null from the platform
     * call.
     */
    fun loadActiveFeeds(context: Context): Set<String> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_ACTIVE_FEEDS, emptySet())
            ?: emptySet()

    fun saveStartedAt(context: Context, feed: String, startedAt: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_STARTED_PREFIX + feed, startedAt)
            .apply()
    }

    /**
     * Returns 0 when no start time was saved for this feed, so callers must treat 0 as unknown.
     */
    fun loadStartedAt(context: Context, feed: String): Long =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_STARTED_PREFIX + feed, 0L)

    fun clearStartedAt(context: Context, feed: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_STARTED_PREFIX + feed)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
