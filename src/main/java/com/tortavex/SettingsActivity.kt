/*
 * Shows the app's preference screen and keeps notification topic subscriptions and display flags
 * in step with six switches. The activity places SettingsFragment in its content area; the
 * fragment loads the preferences XML and attaches a change listener to each switch. The four
 * notification switches, when turned on under Android 13 or later without the notification
 * permission, request it with a shared request code, whose result reaches
 * onRequestPermissionsResult. They then subscribe or unsubscribe the matching topic through
 * AlertFirebaseMessagingHelper. The two display switches copy their value into Preferences.
 */
package com.tortavex

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

class SettingsActivity : AppCompatActivity() {
    companion object {
        val TAG: String = SettingsActivity::class.java.simpleName
        /**
         * Matched in onRequestPermissionsResult against the code that the four notification
         * listeners pass to requestNotificationPermission.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 7387
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenSecurity.protect(this)

        // Replace rather than add means a recreated activity still ends up with one fragment in
        // android.R.id.content, with no layout file needed.
        supportFragmentManager
            .beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .commit()

        title = getString(R.string.title_settings)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar Up arrow act like Back; returning true marks the event handled.
        onBackPressed()
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        results: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results)

        // Only the first result is checked, as one permission is requested, and an empty result
        // array counts as not granted.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE && results.isNotEmpty() &&
            results[0] == PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "Notification permission is granted.")
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(
            savedInstanceState: Bundle?,
            rootKey: String?
        ) {
            // Keeps the fragment instance across configuration changes instead of rebuilding it.
            retainInstance = true
            addPreferencesFromResource(R.xml.preferences)

            // The !! throws NullPointerException if any of these keys is missing from the
            // preferences XML, so each key must match the resource exactly.
            val notifyPriorityPreference = findPreference<SwitchPreference>("incidents_priority")!!
            val notifyAllPreference = findPreference<SwitchPreference>("incidents_all")!!
            val notifyArrestPreference = findPreference<SwitchPreference>("incidents_arrest")!!
            val notifyToneoutPreference = findPreference<SwitchPreference>("incidents_toneout")!!
            val showArrestsPreference = findPreference<SwitchPreference>("show_arrest_reports")!!
            val showToneoutsPreference = findPreference<SwitchPreference>("show_toneouts")!!

            // The listener receives the new value as Any; comparing with true treats anything
            // other than Boolean true as turning the switch off.
            notifyPriorityPreference.setOnPreferenceChangeListener { _, value ->
                // Android 13 and up require this permission
                if (value == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !NotificationPoster.isNotificationPermissionGranted(requireContext())
                ) {
                    NotificationPoster.requestNotificationPermission(
                        requireActivity(), NOTIFICATION_PERMISSION_REQUEST_CODE
                    )
                }
                // The topic subscription runs whatever the outcome of the permission request
                // started above, which completes later.
                if (value == true) {
                    AlertFirebaseMessagingHelper.subscribePriority(requireContext())
                } else {
                    AlertFirebaseMessagingHelper.unsubscribePriority(requireContext())
                }
                // Returning true lets the switch save its new value; false would reject the
                // change.
                true
            }

            notifyAllPreference.setOnPreferenceChangeListener { _, value ->
                // Android 13 and up require this permission
                if (value == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !NotificationPoster.isNotificationPermissionGranted(requireContext())
                ) {
                    NotificationPoster.requestNotificationPermission(
                        requireActivity(), NOTIFICATION_PERMISSION_REQUEST_CODE
                    )
                }
                if (value == true) {
                    AlertFirebaseMessagingHelper.subscribeIncidents(requireContext())
                } else {
                    AlertFirebaseMessagingHelper.unsubscribeIncidents(requireContext())
                }
                true
            }

            notifyArrestPreference.setOnPreferenceChangeListener { _, value ->
                // Android 13 and up require this permission
                if (value == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !NotificationPoster.isNotificationPermissionGranted(requireContext())
                ) {
                    NotificationPoster.requestNotificationPermission(
                        requireActivity(), NOTIFICATION_PERMISSION_REQUEST_CODE
                    )
                }
                if (value == true) {
                    AlertFirebaseMessagingHelper.subscribeArrest(requireContext())
                } else {
                    AlertFirebaseMessagingHelper.unsubscribeArrest(requireContext())
                }
                true
            }

            notifyToneoutPreference.setOnPreferenceChangeListener { _, value ->
                // Android 13 and up require this permission
                if (value == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !NotificationPoster.isNotificationPermissionGranted(requireContext())
                ) {
                    NotificationPoster.requestNotificationPermission(
                        requireActivity(), NOTIFICATION_PERMISSION_REQUEST_CODE
                    )
                }
                if (value == true) {
                    AlertFirebaseMessagingHelper.subscribeToneout(requireContext())
                } else {
                    AlertFirebaseMessagingHelper.unsubscribeToneout(requireContext())
                }
                true
            }

            // Unlike the notification listeners, a value that is neither true nor false writes
            // nothing, yet the change is still accepted.
            showArrestsPreference.setOnPreferenceChangeListener { _, value ->
                if (value == true) {
                    Preferences.setShowArrest(requireContext(), true)
                } else if (value == false) {
                    Preferences.setShowArrest(requireContext(), false)
                }
                true
            }

            // Same pattern as the arrests switch, writing the toneout display flag.
            showToneoutsPreference.setOnPreferenceChangeListener { _, value ->
                if (value == true) {
                    Preferences.setShowToneout(requireContext(), true)
                } else if (value == false) {
                    Preferences.setShowToneout(requireContext(), false)
                }
                true
            }
        }
    }
}
