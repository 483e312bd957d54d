/*
 * Holds a success flag, a nullable message and reaction, and string-keyed integer counts.
 */
package com.tortavex

data class HsfArticleReactionResult(
    val success: Boolean,
    val message: String?,
    val reaction: String?,
    val counts: Map<String, Int>,
)
