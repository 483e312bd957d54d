/*
 * Holds a search outcome: success flag, section and paging details, matched items and message.
 */
package com.tortavex

data class HsfSearchResult(
    val success: Boolean,
    val term: String?,
    val section: String?,
    val sectionLabel: String?,
    val total: Int?,
    val pages: Int?,
    val items: List<HsfRssItem>,
    val message: String?
)
