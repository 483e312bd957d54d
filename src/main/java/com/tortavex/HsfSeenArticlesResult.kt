/*
 * Carries a success flag, article URLs, an optional seen state and a message.
 */
package com.tortavex

data class HsfSeenArticlesResult(
    val success: Boolean,
    val urls: List<String>,
    val seen: Boolean?,
    val message: String?
)
