package com.tortavex

/**
 * Device and app details sent with the push token when it is saved for this device.
 */
data class DeviceMetadata(
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdkInt: Int,
    val appVersionName: String,
    val appVersionCode: Int
)
