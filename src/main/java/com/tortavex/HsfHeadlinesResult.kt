/*
 * Holds a success flag, a list of HsfRssItem entries and a nullable message.
 */
package com.tortavex

data class HsfHeadlinesResult(
    val success: Boolean,
    val items: List<HsfRssItem>,
    val message: String?,
)
