/*
 * Keeps the set of pinned article URLs in a private preferences file, normalised by cleanUrl so
 * spacing or trailing slashes do not affect matches. toggle changes the set locally only.
 * syncFromServer and toggleWithServer call HsfApiClient and, on success, replace the whole local
 * set with the server's list through replacePinnedUrls. sortPinnedFirst reads the same set to
 * order feed items.
 */
package com.tortavex

import android.content.Context

object PinnedArticleStore {
    private const val PREFS_NAME = "hsf_pinned_articles"
    private const val KEY_PINNED_URLS = "pinned_urls"

    fun isPinned(context: Context, url: String): Boolean {
        val cleanUrl = cleanUrl(url)
        return loadPinnedUrls(context).contains(cleanUrl)
    }

    /**
     * Returns the new state: true once pinned, false once unpinned, and false without storing
     * anything for a blank URL.
     */
    fun toggle(context: Context, url: String): Boolean {
        val cleanUrl = cleanUrl(url)
        if (cleanUrl.isBlank()) return false

        // Copied because the set returned by getStringSet must not be modified in place.
        val current = loadPinnedUrls(context).toMutableSet()
        val willBePinned = !current.contains(cleanUrl)
        if (willBePinned) current.add(cleanUrl) else current.remove(cleanUrl)

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_PINNED_URLS, current)
            .apply()

        return willBePinned
    }

    /**
     * Returns whether the server call succeeded; on a failed result or any exception, the local
     * set stays unchanged.
     */
    fun syncFromServer(context: Context, appToken: String, deviceId: String? = null): Boolean {
        if (appToken.isBlank()) return false
        return try {
            val result = HsfApiClient.getPinnedArticles(appToken, deviceId)
            if (result.success) {
                replacePinnedUrls(context, result.urls)
            }
            result.success
        } catch (e: Exception) {
            false
        }
    }

    fun toggleWithServer(context: Context, appToken: String, url: String, deviceId: String? = null): Boolean? {
        val cleanUrl = cleanUrl(url)
        if (cleanUrl.isBlank() || appToken.isBlank()) return null

        // The requested state is the opposite of the local set's state, not of the server's.
        val desiredPinned = !isPinned(context, cleanUrl)
        return try {
            val result = HsfApiClient.setPinnedArticle(
                appToken,
                cleanUrl,
                desiredPinned,
                deviceId
            )
            if (result.success) {
                replacePinnedUrls(context, result.urls)
                // Uses the server's reported state and falls back to the requested one. The
                // function returns null for blank input, a failed result or an exception.
                result.pinned ?: desiredPinned
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun replacePinnedUrls(context: Context, urls: Collection<String>) {
        // Cleaning can make entries equal, for example "a/b/" and " a/b", and the set keeps only
        // one of them.
        val cleanUrls = urls
            .map { cleanUrl(it) }
            .filter { it.isNotBlank() }
            .toMutableSet()

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_PINNED_URLS, HashSet(cleanUrls))
            .apply()
    }

    fun sortPinnedFirst(context: Context, items: List<HsfRssItem>): List<HsfRssItem> {
        val pinnedUrls = loadPinnedUrls(context)
        // Sorting descending puts true first, and sortedWith is stable, so pinned items lead and
        // both groups keep their original feed order.
        return items.sortedWith(
            compareByDescending<HsfRssItem> { cleanUrl(it.link) in pinnedUrls }
        )
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun loadPinnedUrls(context: Context): Set<String> {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_PINNED_URLS, emptySet())
            .orEmpty()
    }

    private fun cleanUrl(url: String): String {
        // Trims whitespace, then removes every trailing slash: " a/b// " becomes "a/b".
        return url.trim().trimEnd('/')
    }
}
