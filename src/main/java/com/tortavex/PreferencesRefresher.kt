/*
 * Fetches preferences and treats an exception as an empty failed result. On the UI thread it
 * clears settingsRefreshInFlight, applies the preferences only when the response carried them, and
 * calls onComplete in every case.
 */
package com.tortavex

// Fetches the user's preferences from the server and applies them locally.
internal class PreferencesRefresher(
    private val token: String,
    private val activity: MainActivity,
    private val onComplete: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        val result = try {
            HsfApiClient.getPreferences(token, DeviceIdentity.getId(activity))
        } catch (_: Exception) {
            HsfPreferencesResult(false, null, null)
        }

        activity.runOnUiThread {
            activity.settingsRefreshInFlight = false
            if (result.preferences != null) {
                UserPreferencesSync.apply(activity, result.preferences)
            }
            onComplete()
        }
    }
}
