/*
 * Chooses which headlines section a tapped notification should open, using the first category
 * token and keyword matches across all four fields.
 */
package com.tortavex

import java.util.Locale

object NotificationNavigation {

    const val EXTRA_OPEN_HEADLINES_SECTION = "open_headlines_section"
    const val SECTION_ARRESTS = "Arrests"
    const val SECTION_INCIDENTS = "Incidents"
    const val SECTION_PRESS_RELEASES = "Press Releases"

    /**
     * The press checks run first, so text containing both "press" and "arrest" lands in Press
     * Releases. Category "131, 4" gives firstCategory "131". Null fields join as the word "null",
     * which matches no keyword.
     */
    fun sectionFor(type: String?, title: String?, body: String?, category: String?): String {
        val firstCategory = category
            ?.split(",", "|", " ")
            ?.map { it.trim() }
            ?.firstOrNull { it.isNotBlank() }
            .orEmpty()

        val haystack = listOf(type, title, body, category)
            .joinToString(" ")
            .lowercase(Locale.ROOT)

        return when {
            firstCategory == "4" || haystack.contains("press") || haystack.contains("priority") -> {
                SECTION_PRESS_RELEASES
            }
            firstCategory == "131" || haystack.contains("arrest") -> SECTION_ARRESTS
            else -> SECTION_INCIDENTS
        }
    }
}
