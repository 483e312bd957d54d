/*
 * Stores a daily quiet window, as minutes since midnight, in the "hsf_quiet_hours" preferences and
 * decides from it whether a notification of a given type may be shown now. The setters wrap
 * minutes into 0..1439 before storing, and isQuietNow compares the device clock with the window,
 * including windows that cross midnight. shouldShowNotification combines isQuietNow with the
 * priority-mute flag, and formatMinute turns stored minutes into 12-hour text.
 */
package com.tortavex

import android.content.Context
import java.util.Calendar
import java.util.Locale

object QuietHoursManager {
    private const val PREFS_NAME = "hsf_quiet_hours"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PRIORITY_MUTED = "priority_muted"
    private const val KEY_START_MINUTE = "start_minute"
    private const val KEY_END_MINUTE = "end_minute"

    /**
     * 22:00 and 07:00 as minutes since midnight, 1320 and 420, so the default window crosses
     * midnight.
     */
    private const val DEFAULT_START_MINUTE = 22 * 60
    private const val DEFAULT_END_MINUTE = 7 * 60

    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to true, so quiet hours apply until turned off.
        return prefs.getBoolean(KEY_ENABLED, true)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }

    fun isPriorityMuted(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_PRIORITY_MUTED, false)
    }

    fun setPriorityMuted(context: Context, muted: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PRIORITY_MUTED, muted)
            .apply()
    }

    fun getStartMinute(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Not wrapped on read; values written through the setters are already in 0..1439.
        return prefs.getInt(KEY_START_MINUTE, DEFAULT_START_MINUTE)
    }

    fun getEndMinute(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_END_MINUTE, DEFAULT_END_MINUTE)
    }

    fun setStartMinute(context: Context, minute: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_START_MINUTE, normalize(minute))
            .apply()
    }

    fun setEndMinute(context: Context, minute: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_END_MINUTE, normalize(minute))
            .apply()
    }

    fun isQuietNow(context: Context): Boolean {
        if (!isEnabled(context)) {
            return false
        }

        // Calendar uses the device's default time zone, so the window follows local clock time.
        val now = Calendar.getInstance()
        val currentMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val startMinute = getStartMinute(context)
        val endMinute = getEndMinute(context)

        // Start before end is a same-day window that includes start and excludes end, e.g. 540 to
        // 1020 is quiet from 9:00 up to 16:59; otherwise it crosses midnight, e.g. with the
        // defaults 23:30 (1410) is quiet and 07:00 (420) is not. Equal start and end take the else
        // branch and make every minute quiet.
        return if (startMinute < endMinute) {
            currentMinute in startMinute until endMinute
        } else {
            currentMinute >= startMinute || currentMinute < endMinute
        }
    }

    fun shouldShowNotification(context: Context, type: String?): Boolean {
        if (!isQuietNow(context)) {
            return true
        }

        // A null type is hidden during quiet hours; matching is case-insensitive, so "PRIORITY"
        // counts as "priority".
        val normalizedType = type?.lowercase() ?: return false
        return when (normalizedType) {
            "priority", "alert", "press", "press_alerts", "press_releases_alerts" -> {
                !isPriorityMuted(context)
            }
            else -> false
        }
    }

    /**
     * Examples: 0 gives 12:00 AM, 765 gives 12:45 PM, 1410 gives 11:30 PM; input is wrapped first,
     * so 1440 also gives 12:00 AM.
     */
    fun formatMinute(minute: Int): String {
        val normalized = normalize(minute)
        val hour24 = normalized / 60
        val min = normalized % 60
        val suffix = if (hour24 >= 12) "PM" else "AM"
        val hour12 = (hour24 % 12).let { if (it == 0) 12 else it }
        return String.format(Locale.US, "%d:%02d %s", hour12, min, suffix)
    }

    /**
     * Goes through normalize, so a start of 23:00 (1380) becomes 0, shown as 12:00 AM, rather than
     * 1440.
     */
    fun shiftStartByHour(context: Context) {
        setStartMinute(context, getStartMinute(context) + 60)
    }

    fun shiftEndByHour(context: Context) {
        setEndMinute(context, getEndMinute(context) + 60)
    }

    /**
     * Kotlin's % keeps the sign of the left operand, so -30 % 1440 is -30 and the correction gives
     * 1410.
     */
    private fun normalize(minute: Int): Int {
        val normalized = minute % (24 * 60)
        return if (normalized < 0) normalized + 24 * 60 else normalized
    }
}
