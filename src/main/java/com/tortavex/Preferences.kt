/*
 * Wraps the app's default shared preferences with typed getters and setters. They cover four topic
 * subscriptions, two show flags and the last posted notification key. Every boolean defaults to
 * false, so NotificationPoster posts nothing for a topic until its setter has stored true. Setters
 * use apply, which writes to disk asynchronously while later reads in the same process already see
 * the new value.
 */
package com.tortavex

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.UUID

object Preferences {
    private const val PREFS_IS_SUBSCRIBED_ALL = "subscribedAll"
    private const val PREFS_IS_SUBSCRIBED_PRIORITY = "subscribedPriority"
    private const val PREFS_IS_SUBSCRIBED_ARREST = "subscribedArrest"
    private const val PREFS_IS_SUBSCRIBED_TONEOUT = "subscribedToneout"
    private const val PREFS_IS_SHOW_ARREST = "showArrest"
    private const val PREFS_IS_SHOW_TONEOUT = "showToneout"
    private const val PREFS_LAST_NOTIFICATION_KEY = "lastNotificationKey"

    /**
     * Returns the package's default shared preferences, the same store that androidx.preference
     * screens use by default.
     */
    fun getPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun isSubscribedAll(context: Context): Boolean = getPrefs(context).getBoolean(PREFS_IS_SUBSCRIBED_ALL, false)

    fun isSubscribedPriority(context: Context): Boolean = getPrefs(context).getBoolean(PREFS_IS_SUBSCRIBED_PRIORITY, false)

    fun isSubscribedArrest(context: Context): Boolean = getPrefs(context).getBoolean(PREFS_IS_SUBSCRIBED_ARREST, false)

    fun isSubscribedToneout(context: Context): Boolean = getPrefs(context).getBoolean(PREFS_IS_SUBSCRIBED_TONEOUT, false)

    fun isShowArrest(context: Context): Boolean = getPrefs(context).getBoolean(PREFS_IS_SHOW_ARREST, false)

    fun isShowToneout(context: Context): Boolean = getPrefs(context).getBoolean(PREFS_IS_SHOW_TONEOUT, false)

    fun setSubscribedAll(context: Context, subscribed: Boolean) = getPrefs(context).edit().putBoolean(PREFS_IS_SUBSCRIBED_ALL, subscribed).apply()

    fun setSubscribedPriority(context: Context, subscribed: Boolean) = getPrefs(context).edit().putBoolean(PREFS_IS_SUBSCRIBED_PRIORITY, subscribed).apply()

    fun setSubscribedArrest(context: Context, subscribed: Boolean) = getPrefs(context).edit().putBoolean(PREFS_IS_SUBSCRIBED_ARREST, subscribed).apply()

    fun setSubscribedToneout(context: Context, subscribed: Boolean) = getPrefs(context).edit().putBoolean(PREFS_IS_SUBSCRIBED_TONEOUT, subscribed).apply()

    fun setShowArrest(context: Context, show: Boolean) = getPrefs(context).edit().putBoolean(PREFS_IS_SHOW_ARREST, show).apply()

    fun setShowToneout(context: Context, show: Boolean) = getPrefs(context).edit().putBoolean(PREFS_IS_SHOW_TONEOUT, show).apply()

    /**
     * When nothing is stored, each call returns a fresh random UUID. That result matches no real
     * key, and two calls return different values.
     */
    fun getLastNotificationKey(context: Context): String = getPrefs(context).getString(PREFS_LAST_NOTIFICATION_KEY, getRandomString()) ?: getRandomString()

    /**
     * NotificationPoster calls this right after each successful notify.
     */
    fun setLastNotificationKey(context: Context, key: String) = getPrefs(context).edit().putString(PREFS_LAST_NOTIFICATION_KEY, key).apply()

    private fun getRandomString() = UUID.randomUUID().toString()
}
