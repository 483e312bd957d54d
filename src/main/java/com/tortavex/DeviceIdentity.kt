/*
 * Provides a persistent per-install identifier and descriptive device details. getId creates a
 * random UUID once and stores it in SharedPreferences, so later calls return the same value.
 * getMetadata calls getId, so it can create that ID on first use.
 */
package com.tortavex

import android.content.Context
import android.os.Build
import java.util.UUID

object DeviceIdentity {
    private const val PREFS_NAME = "hsf_device"
    private const val KEY_DEVICE_ID = "device_id"

    fun getId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        // A blank stored value is treated as missing and replaced with a new UUID.
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }

    fun getName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // Blank parts are dropped, so an empty manufacturer with model X1 gives X1, and if both
        // are blank the result is Android device.
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android device" }
    }

    fun getMetadata(context: Context): DeviceMetadata {
        return DeviceMetadata(
            deviceId = getId(context),
            deviceName = getName(),
            platform = "android",
            manufacturer = Build.MANUFACTURER.orEmpty().trim(),
            model = Build.MODEL.orEmpty().trim(),
            androidVersion = Build.VERSION.RELEASE.orEmpty().trim(),
            sdkInt = Build.VERSION.SDK_INT,
            appVersionName = "3.0",
            appVersionCode = 85
        )
    }
}
