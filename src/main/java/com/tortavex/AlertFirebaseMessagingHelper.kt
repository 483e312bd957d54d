/*
 * Keeps four Firebase Cloud Messaging topic subscriptions in step with stored preferences. Each
 * public method pairs one topic with one Preferences flag: it subscribes or unsubscribes, then
 * records that choice. The topic request runs asynchronously and only logs its outcome, while the
 * flag is written at once. The stored value therefore reflects the request that was made, not
 * confirmed success.
 */
package com.tortavex

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging

object AlertFirebaseMessagingHelper {

    private const val LOG_TAG = "FirebaseMessagingHelper"

    /**
     * The incidents topic is named "all", and its flag is stored through setSubscribedAll.
     */
    const val FCM_TOPIC_INCIDENTS = "all"
    const val FCM_TOPIC_PRIORITY = "priority"
    const val FCM_TOPIC_ARREST = "arrest"
    const val FCM_TOPIC_TONEOUT = "toneout"

    fun subscribeIncidents(context: Context) {
        subscribeToFcmTopic(FCM_TOPIC_INCIDENTS)
        // This is written before the subscribe task completes, so a failed request still leaves
        // the flag true.
        Preferences.setSubscribedAll(context, true)
    }

    fun unsubscribeIncidents(context: Context) {
        unsubscribeFromFcmTopic(FCM_TOPIC_INCIDENTS)
        Preferences.setSubscribedAll(context, false)
    }

    fun subscribePriority(context: Context) {
        subscribeToFcmTopic(FCM_TOPIC_PRIORITY)
        Preferences.setSubscribedPriority(context, true)
    }

    fun unsubscribePriority(context: Context) {
        unsubscribeFromFcmTopic(FCM_TOPIC_PRIORITY)
        Preferences.setSubscribedPriority(context, false)
    }

    fun subscribeArrest(context: Context) {
        subscribeToFcmTopic(FCM_TOPIC_ARREST)
        Preferences.setSubscribedArrest(context, true)
    }

    fun unsubscribeArrest(context: Context) {
        unsubscribeFromFcmTopic(FCM_TOPIC_ARREST)
        Preferences.setSubscribedArrest(context, false)
    }

    fun subscribeToneout(context: Context) {
        subscribeToFcmTopic(FCM_TOPIC_TONEOUT)
        Preferences.setSubscribedToneout(context, true)
    }

    fun unsubscribeToneout(context: Context) {
        unsubscribeFromFcmTopic(FCM_TOPIC_TONEOUT)
        Preferences.setSubscribedToneout(context, false)
    }

    private fun subscribeToFcmTopic(topic: String) {
        // Each call fetches the FirebaseMessaging singleton. The listener runs on completion,
        // after this method has already returned.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(LOG_TAG, "Subscribed to FCM topic: $topic")
                } else {
                    Log.e(LOG_TAG, "Failed to subscribe to FCM topic: $topic")
                }
            }
    }

    private fun unsubscribeFromFcmTopic(topic: String) {
        // A failure is only logged and never retried.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(LOG_TAG, "Unsubscribed from FCM topic: $topic")
                } else {
                    Log.e(LOG_TAG, "Failed to unsubscribe from FCM topic: $topic")
                }
            }
    }
}
