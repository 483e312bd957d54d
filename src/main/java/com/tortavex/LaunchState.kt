/*
 * Stores which dashboard tab was open last and a scroll offset for each tab in one private
 * preferences file. All offsets live in a single JSON object string keyed by tab name, so each
 * write reads the whole object, changes one key and writes it back. Reading never throws: a
 * missing or unparsable string counts as no saved offsets.
 */
package com.tortavex

import android.content.Context
import org.json.JSONObject

/**
 * The dashboard's last tab and per-tab scroll positions, in the preferences that
 * UserPreferencesSync exports and applies.
 */
object LaunchState {
    private const val PREFS_NAME = "hsf_launch_state"
    private const val KEY_LAST_TAB = "last_tab"
    private const val KEY_SCROLL_POSITIONS = "scroll_positions"

    /**
     * Falls back to the map tab when nothing is stored.
     */
    fun getLastTab(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_TAB, "map") ?: "map"

    fun setLastTab(context: Context, tab: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_TAB, tab)
            .apply()
    }

    fun getScrollPosition(context: Context, tab: String): Int =
        readScrollPositions(context).optInt(tab, 0)

    fun setScrollPosition(context: Context, tab: String, position: Int) {
        // A negative offset is stored as 0, and a tab without an entry reads as 0.
        val positions = readScrollPositions(context).put(tab, position.coerceAtLeast(0))
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SCROLL_POSITIONS, positions.toString())
            .apply()
    }

    private fun readScrollPositions(context: Context): JSONObject {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SCROLL_POSITIONS, null)
        return try {
            JSONObject(raw ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
    }
}
