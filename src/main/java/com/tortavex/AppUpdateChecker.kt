/*
 * Checks a remote JSON version file on a background thread and compares its version code with the
 * installed code 85. checkIfDue limits automatic checks using a timestamp in SharedPreferences,
 * then calls check without messages for the up-to-date or failed cases. check shows a dialog for a
 * newer build, while checkAvailable and getLatestInfo pass the result to a callback instead. Each
 * of these fetches through fetchUpdateInfo, turns any exception into null, and delivers the result
 * on the UI thread only if the activity is still alive. The dialog's button opens the APK URL in a
 * browser with cache-busting query parameters.
 */
package com.tortavex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object AppUpdateChecker {
    private const val PREFS_NAME = "hsf_app_update"
    private const val KEY_LAST_CHECK = "last_check"
    /**
     * Twelve hours: 12 × 60 × 60 × 1000 = 43,200,000 ms between automatic checks.
     */
    private const val CHECK_INTERVAL_MS = 12L * 60L * 60L * 1000L

    private const val VERSION_URL = "https://downloads.example/HSF-version.json"
    private const val FALLBACK_APK_URL = "https://downloads.example/HSF.apk"

    data class AppUpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String
    )

    fun checkIfDue(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0L)

        /**
         * On the first run lastCheck defaults to 0, so the difference is the whole clock value and
         * the check goes ahead.
         */
        if (now - lastCheck < CHECK_INTERVAL_MS) return
        /**
         * The timestamp is saved before the fetch, so a failed or silent check still delays the
         * next automatic one by the full interval.
         */
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply()

        check(activity = activity, showIfCurrent = false)
    }

    /**
     * showIfCurrent decides whether a failed fetch or an up-to-date result shows a message. A
     * newer version opens the dialog either way.
     */
    fun check(activity: Activity, showIfCurrent: Boolean = true) {
        thread {
            val updateInfo = try {
                fetchUpdateInfo()
            } catch (e: Exception) {
                null
            }

            activity.runOnUiThread {
                // Skips all UI work if the activity is finishing or destroyed by the time the
                // request ends, so nothing is shown on a closing window.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

                when {
                    updateInfo == null -> {
                        if (showIfCurrent) {
                            ErrorUi.showLong(activity, "Update check failed. Try again later.")
                        }
                    }

                    // 85 is the installed version code
                    updateInfo.versionCode > 85 -> {
                        showUpdateDialog(activity, updateInfo)
                    }

                    showIfCurrent -> {
                        ErrorUi.showShort(activity, "You already have the latest app version.")
                    }
                }
            }
        }
    }

    fun checkAvailable(activity: Activity, onResult: (AppUpdateInfo?) -> Unit) {
        thread {
            val updateInfo = try {
                // A version that is not newer also becomes null, so the callback cannot tell a
                // failed fetch from being up to date.
                fetchUpdateInfo().takeIf { it.versionCode > 85 }
            } catch (e: Exception) {
                null
            }

            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                onResult(updateInfo)
            }
        }
    }

    /**
     * Unlike checkAvailable, this passes the remote info through even when it is not newer, so
     * null here means only that the fetch or parse failed.
     */
    fun getLatestInfo(activity: Activity, onResult: (AppUpdateInfo?) -> Unit) {
        thread {
            val updateInfo = try {
                fetchUpdateInfo()
            } catch (e: Exception) {
                null
            }

            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                onResult(updateInfo)
            }
        }
    }

    /**
     * Runs on the calling thread and throws on connection, read or JSON parse failures, which
     * every caller catches. Missing fields fall back to the installed values, so a file without
     * versionCode is never reported as newer.
     */
    private fun fetchUpdateInfo(): AppUpdateInfo {
        val connection = URL(VERSION_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")

        // Reads the whole response body into one string before parsing it; use closes the reader
        // afterwards.
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(text)

        return AppUpdateInfo(
            versionCode = json.optInt("versionCode", 85),
            versionName = json.optString("versionName", "3.0"),
            apkUrl = json.optString("apkUrl", FALLBACK_APK_URL).ifBlank { FALLBACK_APK_URL },
            notes = json.optString("notes", "")
        )
    }

    private fun showUpdateDialog(activity: Activity, updateInfo: AppUpdateInfo) {
        val message = buildString {
            append("A newer HSF app build is available.")
            append("\n\n")
            append("Installed: ")
            append("3.0")
            append(" (")
            append(85)
            append(")")
            append("\n")
            append("Available: ")
            append(updateInfo.versionName)
            append(" (")
            append(updateInfo.versionCode)
            append(")")
            if (updateInfo.notes.isNotBlank()) {
                append("\n\n")
                append(updateInfo.notes)
            }
        }

        AlertDialog.Builder(activity)
            .setTitle("Update Available")
            .setMessage(message)
            .setNegativeButton("Later", null)
            .setPositiveButton("Open Download Page") { _, _ ->
                openUpdatePage(activity, updateInfo)
            }
            .show()
    }

    private fun openUpdatePage(activity: Activity, updateInfo: AppUpdateInfo) {
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(cacheBustedApkUrl(updateInfo))
        ).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // NEW_TASK lets the browser start in its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // If the intent cannot be started, for example because no app handles the URL, the
        // exception is caught and a message is shown instead. The success message appears only
        // after startActivity returns.
        try {
            activity.startActivity(browserIntent)
            ErrorUi.showLong(
                activity,
                "The update page opened in your browser."
            )
        } catch (e: Exception) {
            ErrorUi.showLong(activity, "Could not open the update page.")
        }
    }

    /**
     * For example, apkUrl a.apk with versionCode 90 gives a.apk?v=90&t=<current millis>, and
     * a.apk?x=1 gives a.apk?x=1&v=90&t=<current millis>. The timestamp makes each opened URL
     * different.
     */
    private fun cacheBustedApkUrl(updateInfo: AppUpdateInfo): String {
        val separator = if ("?" in updateInfo.apkUrl) "&" else "?"
        return "${updateInfo.apkUrl}${separator}v=${updateInfo.versionCode}&t=${System.currentTimeMillis()}"
    }
}
