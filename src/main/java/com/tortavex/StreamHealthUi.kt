/*
 * Shows toast messages telling the user that a named feed started playing in the background, or
 * that its stream stopped or failed.
 */
package com.tortavex

import android.content.Context
import android.widget.Toast

object StreamHealthUi {
    fun showStreamStarted(context: Context, feedName: String) {
        Toast.makeText(context, "$feedName is playing in the background.", Toast.LENGTH_SHORT).show()
    }

    fun showStreamError(context: Context, feedName: String) {
        Toast.makeText(context, "$feedName stream stopped or failed. Tap Play to try again.", Toast.LENGTH_LONG).show()
    }
}
