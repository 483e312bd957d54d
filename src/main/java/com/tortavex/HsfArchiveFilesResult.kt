package com.tortavex

/**
 * Result of an archive file request; the message carries the reason when success is false.
 */
data class HsfArchiveFilesResult(
    val success: Boolean,
    val agency: String?,
    val label: String?,
    val files: List<HsfArchiveFile>,
    val message: String?
)
