/*
 * Holds a success flag together with a nullable url and a nullable message.
 */
package com.tortavex

data class HsfArticleSessionResult(
    val success: Boolean,
    val url: String?,
    val message: String?,
)
