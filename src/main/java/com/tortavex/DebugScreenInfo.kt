/*
 * Builds a multi-line diagnostic text from the auth, push and settings preference files and
 * several helper stores. Every value is read once at call time, and nothing is written. Stored
 * tokens appear only as true or false for whether they are present, never their contents.
 * Timestamps appear as raw numbers, where 0 means none was recorded.
 */
package com.tortavex

import android.content.Context

object DebugScreenInfo {
    fun build(context: Context): String {
        val authPrefs = context.getSharedPreferences("hsf_auth", Context.MODE_PRIVATE)
        val pushPrefs = context.getSharedPreferences("hsf_push", Context.MODE_PRIVATE)
        val settingsPrefs = context.getSharedPreferences("hsf_settings", Context.MODE_PRIVATE)

        // The text Not logged in is used only when no email key exists.
        val email = authPrefs.getString("email", "Not logged in")
        val token = authPrefs.getString("token", null)
        val lastCheck = authPrefs.getLong("last_check", 0L)
        val savedFcmToken = pushPrefs.getString("fcm_token", null)
        val lastFcmTokenSync = pushPrefs.getLong("last_token_sync", 0L)
        val activeFeeds = StreamStateStore.loadActiveFeeds(context)

        // The start and end minutes are formatted only when quiet hours are enabled; otherwise the
        // line reads Off.
        val quietHoursRange = if (QuietHoursManager.isEnabled(context)) {
            val start = QuietHoursManager.formatMinute(
                QuietHoursManager.getStartMinute(context)
            )

            val end = QuietHoursManager.formatMinute(
                QuietHoursManager.getEndMinute(context)
            )

            "$start to $end"
        } else {
            "Off"
        }

        // A remaining time of zero or less is shown as Off.
        val sleepRemaining = SleepTimerStore.remainingMinutes(context)

        // The Press Releases Push line reads the push_priority key. Each settings flag defaults to
        // true when it is unset.
        return """
            App: Havasu Scanner Feed

            ${BuildModeBanner.buildInfo()}

            Account Email:
            $email

            App Token Stored:
            ${!token.isNullOrBlank()}

            Last Subscriber Check:
            $lastCheck

            FCM Token Stored:
            ${!savedFcmToken.isNullOrBlank()}

            Last FCM Token Sync:
            $lastFcmTokenSync

            Active Streams:
            ${if (activeFeeds.isEmpty()) "None" else activeFeeds.joinToString(", ")}

            Headline / Push Settings:
            Arrest Reports List: ${settingsPrefs.getBoolean("show_arrest_reports", true)}
            Arrest Reports Push: ${settingsPrefs.getBoolean("push_arrest_reports", true)}
            Press Releases List: ${settingsPrefs.getBoolean("show_press_releases", true)}
            Press Releases Push: ${settingsPrefs.getBoolean("push_priority", true)}

            Quiet Hours:
            $quietHoursRange

            Mute Priority Alerts:
            ${QuietHoursManager.isPriorityMuted(context)}

            Incident Map Lookback:
            ${IncidentMapSettings.getLookbackHours(context)} hour(s)

            Map Mode:
            ${IncidentMapSettings.getMapMode(context)}

            Arrest Map Date:
            ${IncidentMapSettings.getArrestDate(context)}

            Sleep Timer:
            ${if (sleepRemaining > 0) "$sleepRemaining minute(s) remaining" else "Off"}
        """.trimIndent()
    }
}
