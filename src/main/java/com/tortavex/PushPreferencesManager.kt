/*
 * Keeps the device's Firebase Cloud Messaging topic subscriptions in line with the push switches
 * stored in the "hsf_settings" preferences. Two switches each map to a topic of their own, while
 * every incident switch feeds one shared "all" topic that stays subscribed while at least one
 * incident switch is on. syncAll rebuilds all three topic states from stored values, the
 * updateTopic overloads react to one changed switch, and unsubscribeAll drops the topics without
 * touching preferences. Every change goes through subscribe or unsubscribe, which send
 * asynchronous requests and only log the outcome.
 */
package com.tortavex

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging

object PushPreferencesManager {
    private const val TAG = "PushPreferences"

    /**
     * Preference key to topic name; updateTopic(key, enabled) does nothing for a key missing here.
     */
    private val topicMap = mapOf(
        "push_priority" to "priority",
        "push_arrest_reports" to "arrest"
    )
    /**
     * Switches that share the "all" topic; updateTopic(context, ...) checks this list first, so a
     * key listed here goes to the shared topic rather than to topicMap.
     */
    private val incidentPushKeys = listOf(
        "push_incident_accident_fatal",
        "push_incident_accident_injury",
        "push_incident_accident_non_injury",
        "push_incident_aircraft_emergency",
        "push_incident_assault",
        "push_incident_burglary",
        "push_incident_criminal_damage",
        "push_incident_desert_rescue",
        "push_incident_disorderly_conduct",
        "push_incident_disturbance",
        "push_incident_domestic_violence",
        "push_incident_fire_alarm",
        "push_incident_fire_structure",
        "push_incident_fire_smoke_investigation",
        "push_incident_fire_vehicle",
        "push_incident_fire_watercraft",
        "push_incident_non_structure_fire",
        "push_incident_fire_brush_other",
        "push_incident_fraud_scam",
        "push_incident_lake_assignment",
        "push_incident_medical_assist",
        "push_incident_missing_person",
        "push_incident_pursuit_foot",
        "push_incident_pursuit_vehicle",
        "push_incident_robbery",
        "push_incident_theft",
        "push_incident_traffic_hazard",
        "push_incident_trespassing",
        "push_incident_weapons"
    )

    fun syncAll(context: Context) {
        val prefs = context.getSharedPreferences("hsf_settings", Context.MODE_PRIVATE)
        topicMap.forEach { (key, topic) ->
            val enabled = prefs.getBoolean(key, true)
            if (enabled) {
                subscribe(topic)
            } else {
                unsubscribe(topic)
            }
        }
        // Incident types share the "all" topic; it stays subscribed while any of them is enabled
        val anyIncidentEnabled = incidentPushKeys.any { key ->
            prefs.getBoolean(key, true)
        }
        if (anyIncidentEnabled) {
            subscribe("all")
        } else {
            unsubscribe("all")
        }
    }

    /**
     * Ignores keys outside topicMap, including incident keys, which need the Context overload to
     * recompute the shared topic.
     */
    fun updateTopic(key: String, enabled: Boolean) {
        val topic = topicMap[key] ?: return
        if (enabled) {
            subscribe(topic)
        } else {
            unsubscribe(topic)
        }
    }

    /**
     * Takes the new value as a parameter instead of reading it, so the result does not depend on
     * whether it is stored yet; turning off the last enabled incident switch makes any() false and
     * unsubscribes from "all".
     */
    fun updateTopic(context: Context, key: String, enabled: Boolean) {
        if (incidentPushKeys.contains(key)) {
            val prefs = context.getSharedPreferences("hsf_settings", Context.MODE_PRIVATE)
            // The changed key uses the new value, the others their stored one
            val anyIncidentEnabled = incidentPushKeys.any { pushKey ->
                if (pushKey == key) {
                    enabled
                } else {
                    prefs.getBoolean(pushKey, true)
                }
            }
            if (anyIncidentEnabled) {
                subscribe("all")
            } else {
                unsubscribe("all")
            }
        } else {
            updateTopic(key, enabled)
        }
    }

    /**
     * Stored switches stay as they are, so a later syncAll subscribes again according to them.
     */
    fun unsubscribeAll() {
        (topicMap.values + "all").forEach { unsubscribe(it) }
    }

    private fun subscribe(topic: String) {
        // Sent even when already subscribed; a failure is only logged and not retried, so the
        // topic can differ from the preference until the next sync.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnSuccessListener { Log.d(TAG, "Subscribed to $topic") }
            .addOnFailureListener { error -> Log.e(TAG, "Failed to subscribe to $topic", error) }
    }

    private fun unsubscribe(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnSuccessListener { Log.d(TAG, "Unsubscribed from $topic") }
            .addOnFailureListener { error -> Log.e(TAG, "Failed to unsubscribe from $topic", error) }
    }
}
