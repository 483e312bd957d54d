/*
 * Holds a mount's label and listener count with a success flag and message.
 */
package com.tortavex

data class HsfStreamStatsResult(
    val success: Boolean,
    val mount: String?,
    val label: String?,
    val listeners: Int?,
    val message: String?
)
