package com.tortavex

import android.content.Context
import android.widget.Toast

/**
 * Short toast messages for common failures, so the wording stays the same across screens.
 */
object ErrorUi {

    fun showNetworkError(context: Context) {
        Toast.makeText(
            context,
            "Connection failed. Check your internet and try again.",
            Toast.LENGTH_LONG
        ).show()
    }

    fun showLoginRequired(context: Context) {
        Toast.makeText(
            context,
            "Please log in again.",
            Toast.LENGTH_LONG
        ).show()
    }

    fun showSubscriberRequired(context: Context) {
        Toast.makeText(
            context,
            "Active subscriber access required.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Callers may pass their own message, otherwise a general one is shown.
     */
    fun showGenericError(context: Context, fallback: String = "Something went wrong.") {
        Toast.makeText(
            context,
            fallback,
            Toast.LENGTH_LONG
        ).show()
    }

    fun showShort(context: Context, message: String) {
        Toast.makeText(
            context,
            message,
            Toast.LENGTH_SHORT
        ).show()
    }

    fun showLong(context: Context, message: String) {
        Toast.makeText(
            context,
            message,
            Toast.LENGTH_LONG
        ).show()
    }
}
