package com.tortavex

import android.app.Activity
import android.view.WindowManager

object ScreenSecurity {
    /**
     * Keeps the screen's content out of screenshots and the recent-apps preview. Call before
     * setContentView.
     */
    fun protect(activity: Activity) {
        // Using the same flag as value and mask sets FLAG_SECURE and leaves the other window flags
        // as they were.
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }
}
