/*
 * Persists the incident map's mode, lookback window and arrest date in private shared preferences
 * and builds the map URL from them. Each getter checks what it reads, and if the stored value is
 * invalid (or, for the date, missing) it writes a default back before returning it, so later reads
 * see a valid value. Setters either coerce bad input to the default or drop it. buildMapUrl reads
 * the mode first and then only the setting that mode uses. Arrest dates are yyyy-MM-dd strings and
 * can be picked as one to four days before today.
 */
package com.tortavex

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object IncidentMapSettings {
    private const val PREFS_NAME = "hsf_incident_map"
    private const val KEY_MAP_MODE = "map_mode"
    private const val KEY_LOOKBACK_HOURS = "lookback_hours"
    private const val KEY_ARREST_DATE = "arrest_date"

    private const val DEFAULT_MAP_MODE = "incidents"
    private const val DEFAULT_LOOKBACK_HOURS = 72

    /**
     * Only these windows are accepted; any other stored or requested value falls back to 72.
     */
    private val ALLOWED_LOOKBACK_HOURS = setOf(12, 24, 48, 72)
    /**
     * One shared formatter; Locale.US keeps the digits ASCII so formatted dates match the
     * yyyy-MM-dd pattern checked below.
     */
    private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun getMapMode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val value = prefs.getString(KEY_MAP_MODE, DEFAULT_MAP_MODE) ?: DEFAULT_MAP_MODE
        // Any other stored text is overwritten with "incidents", so the unknown value is not read
        // again.
        return if (value == "incidents" || value == "arrests") value else {
            prefs.edit().putString(KEY_MAP_MODE, DEFAULT_MAP_MODE).apply()
            DEFAULT_MAP_MODE
        }
    }

    fun setMapMode(context: Context, mode: String) {
        // Anything but exactly "arrests", including a different case, is stored as "incidents".
        val safeMode = if (mode == "arrests") "arrests" else "incidents"
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MAP_MODE, safeMode)
            .apply()
    }

    fun getLookbackHours(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val value = prefs.getInt(KEY_LOOKBACK_HOURS, DEFAULT_LOOKBACK_HOURS)

        return if (value in ALLOWED_LOOKBACK_HOURS) {
            value
        } else {
            prefs.edit().putInt(KEY_LOOKBACK_HOURS, DEFAULT_LOOKBACK_HOURS).apply()
            DEFAULT_LOOKBACK_HOURS
        }
    }

    fun setLookbackHours(context: Context, hours: Int) {
        // Example: 36 is not in the set, so 72 is stored instead.
        val safeHours = if (hours in ALLOWED_LOOKBACK_HOURS) hours else DEFAULT_LOOKBACK_HOURS

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LOOKBACK_HOURS, safeHours)
            .apply()
    }

    fun buildMapUrl(context: Context): String {
        val mode = getMapMode(context)

        return if (mode == "arrests") {
            // This read may itself save yesterday's date if no valid date is stored yet.
            val date = getArrestDate(context)
            "https://www.incident-news.example/mobile-incident-map/?mode=arrests&arrest_date=$date&v=20260519"
        } else {
            val hours = getLookbackHours(context)
            "https://www.incident-news.example/mobile-incident-map/?mode=incidents&hours=$hours&view=incidents_only&v=20260519"
        }
    }

    fun getArrestDate(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_ARREST_DATE, null)

        // Accepts any saved value shaped as four, two and two digits joined by dashes.
        if (!saved.isNullOrBlank() && Regex("\\d{4}-\\d{2}-\\d{2}").matches(saved)) {
            return saved
        }

        // With no usable date, fall back to yesterday and save it, so later calls keep returning
        // that same day.
        val fallback = Calendar.getInstance(Locale.US)
        fallback.add(Calendar.DAY_OF_YEAR, -1)
        val value = DATE_FORMAT.format(fallback.time)
        setArrestDate(context, value)
        return value
    }

    fun setArrestDate(context: Context, date: String) {
        // Input of the wrong shape is ignored and the previously saved date stays in place.
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) return

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ARREST_DATE, date)
            .apply()
    }

    fun setArrestDaysAgo(context: Context, daysAgo: Int) {
        setArrestDate(context, dateForArrestDaysAgo(daysAgo))
    }

    fun dateForArrestDaysAgo(daysAgo: Int): String {
        // Example: 0 becomes 1 and 7 becomes 4, so the result is always one to four days back.
        val clamped = daysAgo.coerceIn(1, 4)
        val target = Calendar.getInstance(Locale.US)
        target.add(Calendar.DAY_OF_YEAR, -clamped)
        return DATE_FORMAT.format(target.time)
    }

    /**
     * Compares the selected date with each of the last four days and returns the first match; any
     * other date, such as one that is now more than four days old, gives null.
     */
    fun getArrestDaysAgo(context: Context): Int? {
        val selected = getArrestDate(context)
        val base = Calendar.getInstance(Locale.US)

        for (days in 1..4) {
            // Clone so each candidate subtracts from today instead of from the previous candidate.
            val candidate = base.clone() as Calendar
            candidate.add(Calendar.DAY_OF_YEAR, -days)
            if (DATE_FORMAT.format(candidate.time) == selected) return days
        }

        return null
    }
}
