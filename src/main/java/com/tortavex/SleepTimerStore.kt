/*
 * Stores a sleep timer as an absolute wall-clock end time in private preferences and derives whole
 * remaining minutes on read. Zero, the default, means no timer, and reading an expired timer
 * clears it.
 */
package com.tortavex

import android.content.Context

object SleepTimerStore {
    private const val PREFS_NAME = "hsf_sleep_timer"
    private const val KEY_END_TIME = "end_time"

    fun setTimer(context: Context, minutes: Int) {
        // Example: 30 minutes gives now + 1,800,000 ms; toLong prevents Int overflow for large
        // values.
        val end = System.currentTimeMillis() + (minutes.toLong() * 60L * 1000L)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_END_TIME, end)
            .apply()
    }

    fun getEndTime(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_END_TIME, 0L)
    }

    fun remainingMinutes(context: Context): Int {
        val end = getEndTime(context)
        if (end <= 0L) return 0
        val remainingMs = end - System.currentTimeMillis()
        // An expired timer clears itself here, so later reads see 0 via the end <= 0 check.
        if (remainingMs <= 0L) {
            clear(context)
            return 0
        }
        // Rounds up to whole minutes, e.g. 61,000 ms gives (61000 + 59999) / 60000 = 2, and 1 ms
        // gives 1.
        return ((remainingMs + 59999L) / 60000L).toInt()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
