/*
 * Gathers user preferences spread across five private preference files into one flat JSON object,
 * and writes such an object back into those files. buildPayload copies every scalar entry of the
 * settings file, then adds fixed keys read with defaults from the display, map, launch and
 * quiet-hours files. apply is not a full inverse. From the settings file it imports only keys with
 * the headline_limit_, show_ or push_ prefixes, plus the named fixed keys. It validates or
 * normalizes several values and ignores every other key.
 */
package com.tortavex

import android.content.Context
import org.json.JSONObject

object UserPreferencesSync {

    private const val SETTINGS_PREFS = "hsf_settings"
    private const val DISPLAY_PREFS = "hsf_display"
    private const val MAP_PREFS = "hsf_incident_map"
    private const val LAUNCH_PREFS = "hsf_launch_state"
    private const val QUIET_PREFS = "hsf_quiet_hours"

    private const val DISPLAY_FONT_DELTA_KEY = "font_delta_v2"
    private const val MAP_LOOKBACK_HOURS_KEY = "lookback_hours"
    private const val MAP_MODE_KEY = "map_mode"
    private const val MAP_ARREST_DATE_KEY = "arrest_date"
    private const val LAST_TAB_KEY = "last_tab"
    private const val SCROLL_POSITIONS_KEY = "scroll_positions"

    private const val QUIET_ENABLED_KEY = "enabled"
    private const val QUIET_PRIORITY_MUTED_KEY = "priority_muted"
    private const val QUIET_START_KEY = "start_minute"
    private const val QUIET_END_KEY = "end_minute"

    fun buildPayload(context: Context): JSONObject {
        val payload = JSONObject()
        val settings = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
        // Keys starting with an underscore are left out of the payload.
        settings.all.forEach { (key, value) ->
            if (!key.startsWith("_")) putIfSupported(payload, key, value)
        }

        // Fixed keys are put after the settings loop, so they overwrite any settings entry with
        // the same name.
        payload.put(
            "font_delta",
            context.getSharedPreferences(DISPLAY_PREFS, Context.MODE_PRIVATE)
                .getInt(DISPLAY_FONT_DELTA_KEY, 0)
        )
        payload.put(
            "map_hours",
            context.getSharedPreferences(MAP_PREFS, Context.MODE_PRIVATE)
                .getInt(MAP_LOOKBACK_HOURS_KEY, 24)
        )
        payload.put(
            "map_mode",
            context.getSharedPreferences(MAP_PREFS, Context.MODE_PRIVATE)
                .getString(MAP_MODE_KEY, "incidents") ?: "incidents"
        )
        payload.put(
            "map_arrest_date",
            context.getSharedPreferences(MAP_PREFS, Context.MODE_PRIVATE)
                .getString(MAP_ARREST_DATE_KEY, "") ?: ""
        )
        payload.put(
            "last_tab",
            context.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE)
                .getString(LAST_TAB_KEY, "map") ?: "map"
        )
        // Scroll positions go out as a nested JSON object that has already been filtered to the
        // known tabs.
        payload.put(SCROLL_POSITIONS_KEY, readScrollPositions(context))
        payload.put(
            "quiet_hours_enabled",
            context.getSharedPreferences(QUIET_PREFS, Context.MODE_PRIVATE)
                .getBoolean(QUIET_ENABLED_KEY, true)
        )
        payload.put(
            "quiet_hours_priority_muted",
            context.getSharedPreferences(QUIET_PREFS, Context.MODE_PRIVATE)
                .getBoolean(QUIET_PRIORITY_MUTED_KEY, false)
        )
        // Quiet-hours bounds are minutes after midnight. The defaults 1320 and 420 mean 22:00 to
        // 07:00.
        payload.put(
            "quiet_hours_start_minute",
            context.getSharedPreferences(QUIET_PREFS, Context.MODE_PRIVATE)
                .getInt(QUIET_START_KEY, 22 * 60)
        )
        payload.put(
            "quiet_hours_end_minute",
            context.getSharedPreferences(QUIET_PREFS, Context.MODE_PRIVATE)
                .getInt(QUIET_END_KEY, 7 * 60)
        )
        return payload
    }

    fun apply(context: Context, preferences: JSONObject?) {
        // A null object changes nothing, and no editor is opened.
        if (preferences == null) return

        // One editor per file collects the changes, and nothing is written until the apply calls
        // after the loop.
        val settings = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
        val display = context.getSharedPreferences(DISPLAY_PREFS, Context.MODE_PRIVATE).edit()
        val map = context.getSharedPreferences(MAP_PREFS, Context.MODE_PRIVATE).edit()
        val launch = context.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE).edit()
        val quietHours = context.getSharedPreferences(QUIET_PREFS, Context.MODE_PRIVATE).edit()

        val keys = preferences.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Prefix rules are checked before the named keys. A non-numeric limit is stored as 0.
            if (key.startsWith("headline_limit_")) {
                settings.putInt(key, preferences.optInt(key, 0))
                continue
            }
            // A value that is neither a boolean nor a true/false string is stored as true.
            if (key.startsWith("show_") || key.startsWith("push_")) {
                settings.putBoolean(key, preferences.optBoolean(key, true))
                continue
            }

            // The payload names map_mode, last_tab and scroll_positions equal their stored key
            // constants, which lets those constants serve as branch labels. Any other key is
            // skipped.
            when (key) {
                "font_delta" -> display.putInt(DISPLAY_FONT_DELTA_KEY, preferences.optInt(key, 0))
                "map_hours" -> map.putInt(MAP_LOOKBACK_HOURS_KEY, preferences.optInt(key, 24))
                // Any value other than exactly arrests is stored as incidents.
                MAP_MODE_KEY -> map.putString(
                    MAP_MODE_KEY,
                    if (preferences.optString(key, "incidents") == "arrests") "arrests" else "incidents"
                )
                "map_arrest_date" -> {
                    val arrestDate = preferences.optString(key, "")
                    // Only text shaped as four digits, dash, two digits, dash, two digits replaces
                    // the stored date. Anything else keeps the old value.
                    if (arrestDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
                        map.putString(MAP_ARREST_DATE_KEY, arrestDate)
                    }
                }
                LAST_TAB_KEY -> launch.putString(
                    LAST_TAB_KEY,
                    sanitizeTab(preferences.optString(key, "map"))
                )
                // Stored as a JSON string. A value that is not a JSON object is saved as an empty
                // object.
                SCROLL_POSITIONS_KEY -> launch.putString(
                    SCROLL_POSITIONS_KEY,
                    sanitizeScrollPositions(preferences.optJSONObject(key) ?: JSONObject()).toString()
                )
                "quiet_hours_enabled" -> quietHours.putBoolean(QUIET_ENABLED_KEY, preferences.optBoolean(key, true))
                "quiet_hours_priority_muted" -> quietHours.putBoolean(QUIET_PRIORITY_MUTED_KEY, preferences.optBoolean(key, false))
                "quiet_hours_start_minute" -> quietHours.putInt(QUIET_START_KEY, normalizeMinute(preferences.optInt(key, 22 * 60)))
                "quiet_hours_end_minute" -> quietHours.putInt(QUIET_END_KEY, normalizeMinute(preferences.optInt(key, 7 * 60)))
            }
        }

        // Each file is committed separately, so the five writes do not happen as one atomic step.
        settings.apply()
        display.apply()
        map.apply()
        launch.apply()
        quietHours.apply()
    }

    /**
     * Only these scalar types are exported; other values, such as string sets, are dropped.
     */
    private fun putIfSupported(payload: JSONObject, key: String, value: Any?) {
        when (value) {
            is Boolean -> payload.put(key, value)
            is Int -> payload.put(key, value)
            is Long -> payload.put(key, value)
            is Float -> payload.put(key, value)
            is Double -> payload.put(key, value)
            is String -> payload.put(key, value)
        }
    }

    /**
     * Limits a tab to the five known names, falling back to map.
     */
    private fun sanitizeTab(value: String): String =
        when (value) {
            "map", "headlines", "scanners", "codes", "settings" -> value
            else -> "map"
        }

    /**
     * Returns an empty object when nothing is stored or the stored text is not valid JSON.
     */
    private fun readScrollPositions(context: Context): JSONObject {
        val raw = context.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE)
            .getString(SCROLL_POSITIONS_KEY, null)
            .orEmpty()
        if (raw.isBlank()) return JSONObject()
        return try {
            sanitizeScrollPositions(JSONObject(raw))
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /**
     * Keeps only the five known tab names. Negative or non-numeric positions become 0, so {map:
     * -5, other: 3} becomes {map: 0}.
     */
    private fun sanitizeScrollPositions(value: JSONObject): JSONObject {
        val output = JSONObject()
        val allowedTabs = setOf("map", "headlines", "scanners", "codes", "settings")
        val keys = value.keys()
        while (keys.hasNext()) {
            val tab = keys.next()
            if (tab in allowedTabs) {
                output.put(tab, value.optInt(tab, 0).coerceAtLeast(0))
            }
        }
        return output
    }

    /**
     * Wraps any minute count into 0 to 1439: -60 becomes 1380, and 1500 becomes 60.
     */
    private fun normalizeMinute(minute: Int): Int =
        ((minute % 1440) + 1440) % 1440
}
