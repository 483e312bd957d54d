/*
 * Registers the app's five notification channels and maps incoming type strings to one of their
 * IDs. createAll must run before notifications are posted on Android 8.0 and later. channelForType
 * then picks the ID a notification is built with.
 */
package com.tortavex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import java.util.Locale

object NotificationChannels {
    const val CHANNEL_INCIDENT_RECAPS = "hsf_incident_recaps"
    const val CHANNEL_ARREST_REPORTS = "hsf_arrest_reports"
    const val CHANNEL_PRESS_ALERTS = "hsf_press_alerts"
    const val CHANNEL_TONE_OUTS = "hsf_tone_outs"
    const val CHANNEL_SCANNER_AUDIO = "scanner_audio_channel"

    fun createAll(context: Context) {
        // Channels exist only from API 26, so earlier versions skip registration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = context.getSystemService(NotificationManager::class.java)

        // The custom sounds point at raw resources in this package, and the two high-importance
        // channels each get their own.
        val pressAlertSound =
            Uri.parse("android.resource://${context.packageName}/${R.raw.the_tones}")
        val toneOutSound =
            Uri.parse("android.resource://${context.packageName}/${R.raw.tones}")
        val alertAudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        // Per the platform, creating a channel whose ID already exists only updates its name and
        // description. A new sound or importance for an installed channel therefore needs a new
        // ID.
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_PRESS_ALERTS,
                    "Press Releases & Alerts",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Important Havasu Scanner Feed alerts and press releases."
                    setSound(pressAlertSound, alertAudioAttributes)
                },
                NotificationChannel(
                    CHANNEL_INCIDENT_RECAPS,
                    "Incidents",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Incident notifications."
                },
                NotificationChannel(
                    CHANNEL_ARREST_REPORTS,
                    "Arrest Reports",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Arrest report notifications."
                },
                NotificationChannel(
                    CHANNEL_TONE_OUTS,
                    "Multi-Unit Response",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Multi-unit response notifications."
                    setSound(toneOutSound, alertAudioAttributes)
                },
                NotificationChannel(
                    CHANNEL_SCANNER_AUDIO,
                    "Scanner Audio",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    // IMPORTANCE_LOW makes this channel silent, so the ongoing playback
                    // notification makes no sound.
                    description = "Background scanner stream playback."
                }
            )
        )
    }

    fun channelForType(type: String?): String {
        // Matching ignores case but not whitespace. "Tone_Out" maps to tone outs, while " alert"
        // or null falls back to incident recaps.
        val normalizedType = type?.lowercase(Locale.ROOT) ?: return CHANNEL_INCIDENT_RECAPS

        // Unknown types share the incident channel with the explicit incident values and "all".
        return when (normalizedType) {
            "press_releases_alerts",
            "priority",
            "alert",
            "press",
            "press_alerts" -> CHANNEL_PRESS_ALERTS

            "lhcfd_tone_outs",
            "toneout",
            "tone_out",
            "tone-outs" -> CHANNEL_TONE_OUTS

            "incident_recaps",
            "incident",
            "all" -> CHANNEL_INCIDENT_RECAPS

            "arrest_reports",
            "arrest" -> CHANNEL_ARREST_REPORTS

            else -> CHANNEL_INCIDENT_RECAPS
        }
    }
}
