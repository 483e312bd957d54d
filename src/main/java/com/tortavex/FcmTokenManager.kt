package com.tortavex

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread

/**
 * Fetches the push token, keeps it locally and registers it with WordPress for the logged-in
 * session.
 */
object FcmTokenManager {

    private const val TAG = "FcmTokenManager"
    private const val PREFS_NAME = "hsf_push"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val KEY_LAST_TOKEN_SYNC = "last_token_sync"

    fun refreshAndStore(context: Context) {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                storeToken(context, token)
                // The sync is skipped when no app session token exists yet, so the stored token
                // has to be synced again after login.
                syncTokenToWordPress(context, token)
                Log.d(TAG, "FCM token stored.")
            }
            .addOnFailureListener { error ->
                Log.e(TAG, "Failed to fetch FCM token.", error)
            }
    }

    fun storeToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FCM_TOKEN, token)
            .putLong(KEY_LAST_TOKEN_SYNC, System.currentTimeMillis())
            .apply()
    }

    /**
     * Call after login to register a token that was fetched before a session existed.
     */
    fun syncStoredTokenToWordPress(context: Context) {
        val token = getStoredToken(context)

        if (!token.isNullOrBlank()) {
            syncTokenToWordPress(context, token)
        }
    }

    private fun syncTokenToWordPress(context: Context, fcmToken: String) {
        // Reads the session token from the auth preferences, not from this object's own store.
        val appToken = context
            .getSharedPreferences("hsf_auth", Context.MODE_PRIVATE)
            .getString("token", null)

        if (appToken.isNullOrBlank()) {
            Log.d(TAG, "No app session token yet. Skipping WordPress device-token sync.")
            return
        }

        // The network call runs on a background thread and the result is only logged, so callers
        // never wait or learn the outcome.
        thread {
            val result = try {
                val metadata = DeviceIdentity.getMetadata(context)

                HsfApiClient.saveDeviceToken(
                    appToken = appToken,
                    fcmToken = fcmToken,
                    deviceId = metadata.deviceId,
                    deviceName = metadata.deviceName,
                    deviceMetadata = metadata
                )
            } catch (error: Exception) {
                Log.e(TAG, "Failed to sync FCM token to WordPress.", error)
                // A thrown error becomes null, which the branch below logs as a failure with a
                // null message.
                null
            }

            if (result?.success == true) {
                Log.d(TAG, "WordPress device token synced. Count: ${result.tokenCount}")
            } else {
                Log.e(TAG, "WordPress device token sync failed: ${result?.message}")
            }
        }
    }

    fun getStoredToken(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_FCM_TOKEN, null)
    }

    /**
     * Removes the stored push token and its timestamp; no token is removed from the server.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
