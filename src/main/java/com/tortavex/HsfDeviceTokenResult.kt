/*
 * Holds a success flag, a nullable message and a nullable integer token count.
 */
package com.tortavex

data class HsfDeviceTokenResult(
    val success: Boolean,
    val message: String?,
    val tokenCount: Int?,
)
