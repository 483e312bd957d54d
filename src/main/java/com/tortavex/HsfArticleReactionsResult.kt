/*
 * Carries the same four fields in the same order as HsfArticleReactionResult, yet is a separate
 * type.
 */
package com.tortavex

data class HsfArticleReactionsResult(
    val success: Boolean,
    val message: String?,
    val reaction: String?,
    val counts: Map<String, Int>,
)
