/*
 * Posts one headline notification for a topic, gated by a duplicate check and that topic's
 * subscription setting. updateNotifications first makes sure the topic's channel exists. It then
 * builds a MainActivity launch intent, a builder from getDefaultNotificationBuilder, and a key
 * from NotificationDeduper. It notifies only if NotificationDeduper.shouldPost allows it and
 * Preferences shows a subscription to that topic, and then records the key. All topics share one
 * notification id, so each post replaces the previous one. The two permission helpers stand apart
 * from this posting path.
 */
package com.tortavex

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import java.util.concurrent.TimeUnit

object NotificationPoster {
    private val TAG: String = NotificationPoster::class.java.simpleName
    /**
     * Shared by every topic, so a new post replaces whatever notification this object last showed
     * rather than adding a second one.
     */
    private const val NOTIFICATION_ID = 148222
    /**
     * Four days, which is 345,600,000 ms; the system removes a notification still showing after
     * this long.
     */
    private val NOTIFICATION_TIMEOUT_MS = TimeUnit.DAYS.toMillis(4)

    /**
     * Extra name put, with the value true, on every launch intent built here.
     */
    const val launchedFromNotification = "LAUNCHED_FROM_NOTIFICATION"

    fun updateNotifications(
        context: Context,
        topic: String,
        title: String,
        url: String
    ) {
        // Topics other than these four get no channel, and they match no branch in the second when
        // either, so nothing is posted for them.
        when (topic) {
            "priority" -> {
                val name = context.getString(R.string.notification_priority_channel_name)
                val description = context.getString(R.string.notification_priority_channel_description)
                createNotificationChannel(context, topic, name, description)
            }

            "arrest" -> {
                val name = context.getString(R.string.notification_arrest_channel_name)
                val description = context.getString(R.string.notification_arrest_channel_description)
                createNotificationChannel(context, topic, name, description)
            }

            "toneout" -> {
                val name = context.getString(R.string.notification_toneout_channel_name)
                val description = context.getString(R.string.notification_toneout_channel_description)
                createNotificationChannel(context, topic, name, description)
            }

            "all" -> {
                val name = context.getString(R.string.notification_all_channel_name)
                val description = context.getString(R.string.notification_all_channel_description)
                createNotificationChannel(context, topic, name, description)
            }
        }

        val notificationManager = NotificationManagerCompat.from(context)

        // NEW_TASK allows starting from a non-Activity context; CLEAR_TOP with SINGLE_TOP reuses
        // an existing MainActivity instead of stacking a new copy.
        val launchIntent = Intent(context, MainActivity::class.java)
        launchIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        launchIntent.putExtra(
            launchedFromNotification,
            true
        )
        launchIntent.putExtra(
            NotificationNavigation.EXTRA_OPEN_HEADLINES_SECTION,
            NotificationNavigation.sectionFor(topic, title, "", null)
        )
        // The request code is the title's hash, so different titles get separate PendingIntents. A
        // repeat of the same title reuses its slot, and FLAG_UPDATE_CURRENT replaces that slot's
        // extras with the new ones.
        val launchPendingIntent = PendingIntent.getActivity(
            context,
            title.hashCode(),
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        )

        val notification = NotificationPoster
            .getDefaultNotificationBuilder(context, topic)
            .setContentTitle(title)
            .setContentIntent(launchPendingIntent)

        // The key is built from the title and url only; the middle argument is always empty here.
        val notificationKey = NotificationDeduper.keyFor(
            title,
            "",
            url
        )

        // This check runs before the subscription test, so a duplicate is dropped even for a
        // subscribed topic.
        if (!NotificationDeduper.shouldPost(context, notificationKey)) {
            Log.e(TAG, "Not posting duplicate notification for key=$notificationKey")
            return
        }

        // Each branch posts only if the user is subscribed to that topic. The key is saved only
        // after notify, so an unsubscribed topic leaves the last key unchanged.
        when (topic) {
            "priority" -> {
                if (Preferences.isSubscribedPriority(
                        context
                    )
                ) {
                    notificationManager.notify(
                        NOTIFICATION_ID,
                        notification.build()
                    )
                    Preferences.setLastNotificationKey(
                        context,
                        notificationKey
                    )
                }
            }

            "all" -> {
                if (Preferences.isSubscribedAll(
                        context
                    )
                ) {
                    notificationManager.notify(
                        NOTIFICATION_ID,
                        notification.build()
                    )
                    Preferences.setLastNotificationKey(
                        context,
                        notificationKey
                    )
                }
            }

            "arrest" -> {
                if (Preferences.isSubscribedArrest(
                        context
                    )
                ) {
                    notificationManager.notify(
                        NOTIFICATION_ID,
                        notification.build()
                    )
                    Preferences.setLastNotificationKey(
                        context,
                        notificationKey
                    )
                }
            }

            "toneout" -> {
                if (Preferences.isSubscribedToneout(
                        context
                    )
                ) {
                    notificationManager.notify(
                        NOTIFICATION_ID,
                        notification.build()
                    )
                    Preferences.setLastNotificationKey(
                        context,
                        notificationKey
                    )
                }
            }
        }
    }

    /**
     * The topic is passed as the channel id, so the builder targets the channel created in
     * updateNotifications. High priority applies on devices before Android O, where channels do
     * not exist.
     */
    private fun getDefaultNotificationBuilder(context: Context, channelId: String): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, channelId)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(NotificationCompat.BigTextStyle())
            .setTimeoutAfter(NOTIFICATION_TIMEOUT_MS)

        // Only the priority topic gets the warning icon; every other id, including unknown ones,
        // uses info.
        when (channelId) {
            "priority" -> builder.setSmallIcon(R.drawable.warning)

            else -> builder.setSmallIcon(R.drawable.info)
        }

        return builder
    }

    private fun createNotificationChannel(
        context: Context,
        channelId: String,
        channelName: String,
        channelDescription: String
    ) {
        // Channels exist only from Android O onward; below it this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            // An existing channel is left as it is. Changes made here to its name, description or
            // sound therefore never reach a device that already has that channel.
            val isChannelAlreadyCreated = notificationManager.notificationChannels.firstOrNull { it.id == channelId } != null
            if (!isChannelAlreadyCreated) {
                val importance = NotificationManager.IMPORTANCE_HIGH

                val channel = NotificationChannel(channelId, channelName, importance)
                channel.description = channelDescription
                // Only the toneout channel gets a custom sound, referenced as a raw resource URI
                // inside this package.
                if (channelId == "toneout") {
                    val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                    val notificationSound = "android.resource://${context.packageName}/${R.raw.tones}".toUri()
                    channel.setSound(notificationSound, audioAttributes)
                }
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * The result arrives in the activity's permission-result callback under requestCode.
     */
    fun requestNotificationPermission(activity: Activity, requestCode: Int) {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    /**
     * Only reports whether the permission is currently granted; it neither asks for it nor posts
     * anything.
     */
    fun isNotificationPermissionGranted(context: Context): Boolean {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

}
