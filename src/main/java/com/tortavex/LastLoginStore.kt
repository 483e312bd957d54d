package com.tortavex

import android.content.Context

/**
 * Keeps the last signed-in email across sign-outs, and whether the next start may sign in with it
 * by itself.
 */
object LastLoginStore {
    private const val PREFS_NAME = "hsf_last_login"
    private const val KEY_EMAIL = "email"
    /**
     * While this flag is true, the next start leaves the kept email in the field and waits for a
     * tap.
     */
    private const val KEY_SUPPRESS_AUTO_LOGIN = "suppress_auto_login"

    /**
     * A null or blank email keeps the one stored before.
     */
    fun saveEmail(context: Context, email: String?) {
        // Nothing is written in this case, so the email kept earlier is still there.
        if (email.isNullOrBlank()) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_EMAIL, email.trim())
            .apply()
    }

    fun getEmail(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_EMAIL, null)

    fun suppressAutoLogin(context: Context) = setAutoLoginSuppressed(context, true)

    /**
     * Only LoginActivity's sign-in by hand calls this, so an automatic sign-in never lifts a
     * suppression.
     */
    fun allowAutoLogin(context: Context) = setAutoLoginSuppressed(context, false)

    fun isAutoLoginSuppressed(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SUPPRESS_AUTO_LOGIN, false)

    private fun setAutoLoginSuppressed(context: Context, suppressed: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SUPPRESS_AUTO_LOGIN, suppressed)
            .apply()
    }
}
