/*
 * Asks the user for the notification-posting permission on Android 13 and later, when it has not
 * been granted yet.
 */
package com.tortavex

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object NotificationPermissionHelper {
    /**
     * Identifies this request when the result reaches the activity's onRequestPermissionsResult.
     */
    const val REQUEST_CODE_POST_NOTIFICATIONS = 4301

    fun requestIfNeeded(activity: Activity) {
        // Below API 33 this is not a runtime permission, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val permission = Manifest.permission.POST_NOTIFICATIONS
        val granted = ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED

        if (!granted) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(permission),
                REQUEST_CODE_POST_NOTIFICATIONS
            )
        }
    }
}
