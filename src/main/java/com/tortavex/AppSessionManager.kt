/*
 * Revalidates the stored login against the server at most once a day, and tears down all local
 * session state on logout. checkDailyOrLogout reads the token and last check time from the
 * "hsf_auth" preferences and calls HsfApiClient.checkMe on a background thread. It then posts the
 * result to the main thread, which either refreshes the cached profile fields or shows a message
 * and logs out. logout saves the email for the next sign-in and clears the listed stores. It then
 * asks ScannerAudioService to stop and opens LoginActivity in a fresh task.
 */
package com.tortavex

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kotlin.concurrent.thread

object AppSessionManager {

    private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

    fun checkDailyOrLogout(context: Context, force: Boolean = false) {
        val prefs = context.getSharedPreferences("hsf_auth", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        val lastCheck = prefs.getLong("last_check", 0L)
        val now = System.currentTimeMillis()

        if (token.isNullOrBlank()) {
            logout(context)
            return
        }

        // A lastCheck of 0 means no check has been recorded, so the server is always called. With
        // force false, a check 23 hours ago (82,800,000 ms < 86,400,000) returns without calling
        // the server.
        if (!force && lastCheck > 0L && now - lastCheck < CHECK_INTERVAL_MS) {
            return
        }

        thread {
            val result = try {
                HsfApiClient.checkMe(token, DeviceIdentity.getId(context))
            } catch (_: Exception) {
                null
            }

            Handler(Looper.getMainLooper()).post {
                // Network errors and exceptions yield null, which leaves the session untouched and
                // last_check unchanged.
                if (result == null) return@post

                if (result.success && result.active) {
                    prefs.edit()
                        .putInt("user_id", result.userId ?: 0)
                        .putString("name", result.name ?: "")
                        .putString("email", result.email)
                        .putString("membership_level_ids", result.membershipLevelIds.joinToString(","))
                        .putLong("last_check", System.currentTimeMillis())
                        .apply()
                } else {
                    val message = if (AccountSessionNotice.isSessionEnded(result.message)) {
                        AccountSessionNotice.oneLoginWarning
                    } else {
                        result.message ?: "Your session is no longer active."
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    logout(context)
                }
            }
        }
    }

    fun logout(context: Context) {
        val prefs = context.getSharedPreferences("hsf_auth", Context.MODE_PRIVATE)
        val email = prefs.getString("email", null)

        // The email is read and saved before the preferences are cleared below, which would
        // otherwise erase it.
        LastLoginStore.saveEmail(context, email)
        LastLoginStore.suppressAutoLogin(context)

        prefs.edit().clear().apply()
        PushPreferencesManager.unsubscribeAll()
        FcmTokenManager.clear(context)
        StreamStateStore.clear(context)
        StreamUrlCache.clear(context)
        StreamVolumeStore.clear(context)
        SleepTimerStore.clear(context)
        PendingNotificationStore.clear(context)
        PinnedArticleStore.clear(context)
        SeenHeadlineStore.clear(context)

        val stopIntent = Intent(context, ScannerAudioService::class.java).apply {
            action = "com.tortavex.action.STOP_ALL"
        }
        try {
            context.startService(stopIntent)
        } catch (_: Exception) {
        }

        val intent = Intent(context, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)
    }
}
