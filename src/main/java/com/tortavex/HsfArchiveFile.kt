package com.tortavex

/**
 * One archived file for an agency and day, with its link and timestamp.
 */
data class HsfArchiveFile(
    val title: String,
    val url: String,
    val agency: String,
    val day: String,
    val timestamp: Long
)
