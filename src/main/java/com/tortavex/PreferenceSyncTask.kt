/*
 * Sends a preferences payload, then on the UI thread clears the in-flight flag and decides whether
 * the local changes still need syncing.
 */
package com.tortavex

import org.json.JSONObject

// Sends the preferences payload and schedules another sync if changes arrived meanwhile.
internal class PreferenceSyncTask(
    private val token: String,
    private val payload: JSONObject,
    private val deviceId: String,
    private val activity: MainActivity,
    private val versionAtSend: Int
) : Function0<Unit> {
    override fun invoke() {
        val success = try {
            HsfApiClient.savePreferences(token, payload, deviceId).success
        } catch (_: Exception) {
            false
        }

        activity.runOnUiThread {
            activity.preferencesSyncInFlight = false
            // Example: the payload is sent at version 3 and an edit moves the count to 4 during
            // the request, so the check fails, dirty stays set and a new sync is scheduled.
            if (success && versionAtSend == activity.preferencesChangeVersion) {
                activity.preferencesDirty = false
            }
            if (activity.preferencesDirty && !activity.preferencesSyncInFlight) {
                activity.schedulePreferenceSync()
            }
        }
    }
}
