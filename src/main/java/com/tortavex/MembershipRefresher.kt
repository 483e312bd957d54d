/*
 * Calls checkMe and treats an exception as no result. Only a successful, active user with at least
 * one membership level is written to the given preferences, with level ids joined by commas and
 * the current time as last_check. The settings screen is then rebuilt on the UI thread, but only
 * if settings was the last tab.
 */
package com.tortavex

import android.content.SharedPreferences

// Refreshes the stored membership data and redraws the settings tab if it is showing.
internal class MembershipRefresher(
    private val token: String,
    private val activity: MainActivity,
    private val prefs: SharedPreferences
) : Function0<Unit> {
    override fun invoke() {
        val me = try {
            HsfApiClient.checkMe(token, DeviceIdentity.getId(activity))
        } catch (_: Exception) {
            null
        }
        if (me != null && me.success && me.active && me.membershipLevelIds.isNotEmpty()) {
            // A null user id is stored as 0 and a null name as an empty string.
            prefs.edit()
                .putInt("user_id", me.userId ?: 0)
                .putString("name", me.name ?: "")
                .putString("email", me.email)
                .putString("membership_level_ids", me.membershipLevelIds.joinToString(","))
                .putLong("last_check", System.currentTimeMillis())
                .apply()
            activity.runOnUiThread {
                if (LaunchState.getLastTab(activity) == "settings") {
                    activity.showSettings()
                }
            }
        }
    }
}
