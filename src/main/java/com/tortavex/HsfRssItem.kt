/*
 * Represents one feed entry and derives type flags from its categories and title. Each flag calls
 * hasCategory, which normalizes every category and compares it with an id or names, and most flags
 * also search the lowercased title plus categories for a phrase. displayTitle uses the
 * press-release flag and a missing-location check to decide when to rebuild the title from the
 * link's last path segment. Flags are computed on every access, so nothing is cached.
 */
package com.tortavex

import java.net.URL
import java.net.URLDecoder
import java.util.Locale

data class HsfRssItem(
    val title: String,
    val link: String,
    val pubDate: String,
    val categories: List<String>,
    val excerpt: String = ""
) {
    /**
     * Any substring "arrest" counts, so a category such as "Arrests" matches even though it is not
     * one of the listed names.
     */
    val isArrestReport: Boolean
        get() {
            val searchable = (title + " " + categories.joinToString(" ")).lowercase(Locale.ROOT)
            return hasCategory("131", "arrest logs", "arrest reports", "arrest report") ||
                searchable.contains("arrest")
        }

    val isToneOut: Boolean
        get() {
            val searchable = (title + " " + categories.joinToString(" ")).lowercase(Locale.ROOT)
            // The substring checks cover hyphenated, spaced and joined spellings in either the
            // title or the categories.
            return hasCategory("139", "tone-outs", "tone outs", "multi-unit response") ||
                searchable.contains("tone-out") ||
                searchable.contains("tone out") ||
                searchable.contains("toneouts") ||
                searchable.contains("toneout")
        }

    /**
     * A hyphenated "press-release" counts only inside categories; the title is searched only for
     * the spaced form.
     */
    val isPressRelease: Boolean
        get() {
            val normalizedCategories = categories.joinToString(" ").lowercase(Locale.ROOT)
            val searchable = (title + " " + normalizedCategories).lowercase(Locale.ROOT)
            return hasCategory("4", "press release", "press releases") ||
                normalizedCategories.contains("press release") ||
                normalizedCategories.contains("press-release") ||
                searchable.contains("press release")
        }

    val isIncidentReport: Boolean
        get() = hasCategory("1", "incident report", "incident reports")

    val isTrafficStop: Boolean
        get() {
            val searchable = (title + " " + categories.joinToString(" ")).lowercase(Locale.ROOT)
            return hasCategory("161", "traffic stop", "traffic stops") ||
                searchable.contains("traffic stop")
        }

    // Press releases whose title is only a missing-location note get a title built from the link slug.
    fun displayTitle(): String {
        // A missing-location title on a press release is replaced; if the slug yields nothing, the
        // fixed label is used.
        if (!isPressRelease || !looksLikeMissingLocationNote(title)) return title
        return titleFromLinkSlug().ifBlank { "PRESS RELEASE" }
    }

    fun hasCategory(id: String?, vararg names: String): Boolean {
        return categories.any { category ->
            val normalizedCategory = category.normalizeCategory()
            // A null or blank id is skipped, so only the names are compared. Names are normalized
            // like categories, so "Tone–Outs" matches "tone-outs".
            if (!id.isNullOrBlank() && normalizedCategory == id) return@any true
            names.any { name -> normalizedCategory == name.normalizeCategory() }
        }
    }

    /**
     * Dash variants, "&amp;" and spacing around "/" are folded so differently formatted feed
     * labels compare equal.
     */
    private fun String.normalizeCategory(): String {
        // For "Fire / EMS", lowercasing and removing the spaces around the slash give "fire/ems".
        return trim()
            .lowercase(Locale.ROOT)
            .replace("–", "-")
            .replace("—", "-")
            .replace("&amp;", "&")
            .replace(Regex("""\s*/\s*"""), "/")
            .replace(Regex("""\s+"""), " ")
    }

    private fun looksLikeMissingLocationNote(value: String): Boolean {
        // Each run of non-alphanumerics becomes one space, so "No incident-location provided."
        // reduces to "no incident location provided".
        val cleaned = value.lowercase(Locale.ROOT)
            .replace(Regex("""[^a-z0-9]+"""), " ")
            .trim()
        return cleaned.contains("no incident location") ||
            cleaned.contains("incident location provided") ||
            cleaned.contains("location provided in the transcript") ||
            cleaned.contains("no location provided in the transcript")
    }

    private fun titleFromLinkSlug(): String {
        // A malformed link makes URL throw, giving an empty slug. For a path
        // "/news/press-release-city-update-2/" the slug is "press-release-city-update-2".
        val slug = runCatching {
            URL(link).path.trim('/').substringAfterLast('/')
        }.getOrDefault("")
        if (slug.isBlank()) return ""
        val decodedSlug = runCatching {
            // Percent-escapes are decoded; if decoding fails the raw slug is kept.
            URLDecoder.decode(slug, "UTF-8")
        }.getOrDefault(slug)
        val cleanSlug = decodedSlug
            .removePrefix("press-release-")
            .replace('-', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim()
        // A slug consisting only of the prefix leaves nothing here.
        if (cleanSlug.isBlank()) return ""
        // All-digit words are kept as they are and other words are capitalized, so "city update 2"
        // becomes "City Update 2".
        val formatted = cleanSlug.split(" ").joinToString(" ") { word ->
            if (word.all { it.isDigit() }) word else word.lowercase(Locale.ROOT).replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
            }
        }
        return "PRESS RELEASE: $formatted"
    }
}
