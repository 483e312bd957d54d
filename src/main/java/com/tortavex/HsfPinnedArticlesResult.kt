/*
 * Carries a success flag, URL list, optional pinned state and message.
 */
package com.tortavex

data class HsfPinnedArticlesResult(
    val success: Boolean,
    val urls: List<String>,
    val pinned: Boolean?,
    val message: String?
)
