/*
 * Holds a mount's label, URL and expiry value with a success flag and message.
 */
package com.tortavex

data class HsfStreamUrlResult(
    val success: Boolean,
    val mount: String?,
    val label: String?,
    val url: String?,
    val expires: Long?,
    val message: String?
)
