/*
 * Keeps the set of seen article links in one private SharedPreferences string set, with every link
 * cleaned by trimming whitespace and trailing slashes and the set capped at 500 entries. Every
 * write, local or server-driven, goes through replaceSeenUrls, which cleans, trims and stores the
 * whole set at once. The server variants first act locally, then call HsfApiClient and, on
 * success, overwrite the local set with the URL list the server returns. As a result, a link
 * missing from that list is dropped locally.
 */
package com.tortavex

import android.content.Context

object SeenHeadlineStore {
    private const val PREFS_NAME = "hsf_seen_headlines"
    private const val KEY_SEEN_LINKS = "seen_links"

    fun isSeen(context: Context, link: String): Boolean {
        val clean = cleanUrl(link)
        // A link that is blank after cleaning counts as already seen, e.g. "  / " cleans to "".
        if (clean.isBlank()) return true
        return loadSeenUrls(context).contains(clean)
    }

    fun markSeen(context: Context, link: String) {
        val clean = cleanUrl(link)
        if (clean.isBlank()) return

        // Copies the loaded set, since the set is rewritten whole instead of being edited in
        // place.
        val next = loadSeenUrls(context).toMutableSet()
        next.add(clean)
        trimSeenUrls(next)
        replaceSeenUrls(context, next)
    }


    fun syncFromServer(context: Context, appToken: String, deviceId: String? = null): Boolean {
        // Without a token no request is made and the local set stays as it is.
        if (appToken.isBlank()) return false
        return try {
            val result = HsfApiClient.getSeenArticles(appToken, deviceId)
            if (result.success) {
                replaceSeenUrls(context, result.urls)
            }
            result.success
        } catch (e: Exception) {
            false
        }
    }

    fun markSeenWithServer(
        context: Context,
        appToken: String,
        link: String,
        deviceId: String? = null
    ): Boolean {
        // The local mark is written before any network call, so it persists even when the server
        // call fails or throws.
        markSeen(context, link)
        val clean = cleanUrl(link)
        if (clean.isBlank() || appToken.isBlank()) return false

        return try {
            val result = HsfApiClient.setSeenArticle(appToken, clean, deviceId)
            if (result.success) {
                // The server's list replaces the local one rather than merging, so local-only
                // marks not in the response are lost.
                replaceSeenUrls(context, result.urls)
            }
            result.success
        } catch (e: Exception) {
            false
        }
    }

    fun replaceSeenUrls(context: Context, urls: Collection<String>) {
        val clean = urls
            .map { cleanUrl(it) }
            .filter { it.isNotBlank() }
            .toMutableSet()
        // Cleaning can merge duplicates, e.g. "a/" and "a" become one entry, before the 500 cap is
        // applied.
        trimSeenUrls(clean)

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_SEEN_LINKS, HashSet(clean))
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun loadSeenUrls(context: Context): Set<String> {
        // A missing key yields the empty default, and stored values are cleaned again on read.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_SEEN_LINKS, emptySet())
            ?.map { cleanUrl(it) }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()
    }

    private fun trimSeenUrls(values: MutableSet<String>) {
        // Drops entries from the front of the set's iteration order until 500 remain, e.g. 503
        // entries lose their first 3.
        while (values.size > 500) {
            val first = values.first()
            values.remove(first)
        }
    }

    private fun cleanUrl(value: String): String {
        // Removes every trailing slash, so "x//" becomes "x".
        return value.trim().trimEnd('/')
    }
}
