/*
 * Wraps a JSON web API behind one blocking call per endpoint. Each public method builds a query
 * URL or a JSON body, then sends it through getJson or postJson. Those set the timeouts and
 * headers and hand the connection to readJsonResponse, which always returns a parsed JSONObject or
 * throws. The method then copies fields into its result type through the private extension
 * helpers, which turn absent or blank values into null, empty lists or defaults. login is the only
 * call sent without a bearer token, and its result carries a token field. The object keeps no
 * mutable state between calls.
 */
package com.tortavex

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Each public method does its network round trip on the calling thread and returns only after the
 * whole response body is read. Connection failures, unreadable streams and bodies that are not a
 * JSON object reach the caller as exceptions; no method here catches them.
 */
object HsfApiClient {

    /**
     * Every endpoint path is appended to this root, so each path starts with a slash and the root
     * must not end with one.
     */
    private const val BASE_URL = "https://www.newsportal.example/wp-json/hsf/v1"

    /**
     * Returns the result of the login endpoint. success and active both default to false when the
     * server omits them, so a reply of {} yields an unsuccessful, inactive result rather than an
     * error.
     */
    fun login(
        email: String,
        deviceId: String? = null,
        deviceName: String? = null,
        deviceMetadata: DeviceMetadata? = null
    ): HsfLoginResult {
        // org.json drops a key whose value is null, so a null deviceId or deviceName leaves that
        // field out. When metadata is given, putDeviceMetadata then overwrites device_id and
        // device_name with the metadata's own values, so those win over the two separate
        // parameters.
        val body = JSONObject().apply {
            put("email", email)
            put("device_id", deviceId)
            put("device_name", deviceName)
            putDeviceMetadata(this, deviceMetadata)
        }

        // bearerToken is null here, so postJson sends no Authorization header; the device values
        // are also repeated as headers.
        val json = postJson(
            urlString = "$BASE_URL/login",
            payload = body,
            bearerToken = null,
            deviceId = deviceId,
            deviceName = deviceName,
            deviceMetadata = deviceMetadata
        )

        // The user block is optional; when it is missing, every user-derived field below becomes
        // null, or an empty list for membership ids.
        val userJson = json.optJSONObject("user")

        // userId is guarded by has("id"), so a missing id gives null instead of optInt's 0. A
        // present but non-numeric id such as "abc" still becomes 0.
        return HsfLoginResult(
            success = json.optBoolean("success", false),
            token = json.optStringOrNull("token"),
            userId = userJson?.takeIf { it.has("id") }?.optInt("id"),
            name = userJson?.optStringOrNull("name"),
            email = userJson?.optStringOrNull("email"),
            membershipLevelIds = userJson?.optIntList("membership_level_ids") ?: emptyList(),
            active = json.optBoolean("active", false),
            message = json.optStringOrNull("message"),
            preferences = json.optJSONObject("preferences")
        )
    }

    /**
     * Same user mapping as login, but read with GET and a bearer token, and with no token field in
     * the result.
     */
    fun checkMe(
        token: String,
        deviceId: String? = null
    ): HsfMeResult {
        val json = getJson(
            urlString = "$BASE_URL/me",
            bearerToken = token,
            deviceId = deviceId
        )

        val userJson = json.optJSONObject("user")

        return HsfMeResult(
            success = json.optBoolean("success", false),
            active = json.optBoolean("active", false),
            userId = userJson?.takeIf { it.has("id") }?.optInt("id"),
            name = userJson?.optStringOrNull("name"),
            email = userJson?.optStringOrNull("email"),
            membershipLevelIds = userJson?.optIntList("membership_level_ids") ?: emptyList(),
            message = json.optStringOrNull("message"),
            preferences = json.optJSONObject("preferences")
        )
    }

    /**
     * limit is put into the query unchanged, with no range check here, and the server decides how
     * it is applied.
     */
    fun getHeadlines(
        token: String,
        deviceId: String? = null,
        limit: Int = 100
    ): HsfHeadlinesResult {
        // The "_" timestamp parameter keeps responses from being served from a cache.
        val url = "$BASE_URL/headlines?limit=$limit&_=${System.currentTimeMillis()}"

        val json = getJson(
            urlString = url,
            bearerToken = token,
            deviceId = deviceId
        )

        // parseHeadlineItems drops any entry without a usable title, so the item count can be
        // lower than the server's array length.
        return HsfHeadlinesResult(
            success = json.optBoolean("success", false),
            items = parseHeadlineItems(json),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * page and perPage are sent as given; total and pages in the reply describe the server's full
     * result set, not just this page.
     */
    fun searchHeadlines(
        token: String,
        term: String,
        deviceId: String? = null,
        section: String = "all",
        page: Int = 1,
        perPage: Int = 50
    ): HsfSearchResult {
        // URLEncoder applies form encoding, so "city hall & park" is sent as "city+hall+%26+park"
        // and cannot break the query string.
        val encodedTerm = java.net.URLEncoder.encode(term, "UTF-8")
        val encodedSection = java.net.URLEncoder.encode(section, "UTF-8")

        val url = "$BASE_URL/search?term=$encodedTerm&section=$encodedSection&page=$page&per_page=$perPage&_=${System.currentTimeMillis()}"

        val json = getJson(
            urlString = url,
            bearerToken = token,
            deviceId = deviceId
        )

        // total and pages are null when their keys are absent, which keeps "no count reported"
        // apart from a count of 0.
        return HsfSearchResult(
            success = json.optBoolean("success", false),
            term = json.optStringOrNull("term"),
            section = json.optStringOrNull("section"),
            sectionLabel = json.optStringOrNull("section_label"),
            total = json.takeIf { it.has("total") }?.optInt("total"),
            pages = json.takeIf { it.has("pages") }?.optInt("pages"),
            items = parseHeadlineItems(json),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * Asks the server for a playable URL for the given mount. expires is a Long copied as sent,
     * and its unit is not interpreted here.
     */
    fun getStreamUrl(
        token: String,
        mount: String,
        deviceId: String? = null
    ): HsfStreamUrlResult {
        val encodedMount = java.net.URLEncoder.encode(mount, "UTF-8")
        // This URL has no "_" timestamp, but getJson's no-cache settings still apply to the
        // request.
        val url = "$BASE_URL/stream-url?mount=$encodedMount"

        val json = getJson(
            urlString = url,
            bearerToken = token,
            deviceId = deviceId
        )

        return HsfStreamUrlResult(
            success = json.optBoolean("success", false),
            mount = json.optStringOrNull("mount"),
            label = json.optStringOrNull("label"),
            url = json.optStringOrNull("url"),
            expires = json.takeIf { it.has("expires") }?.optLong("expires"),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * listeners is null when the key is absent, so a caller can tell "not reported" from zero
     * listeners.
     */
    fun getStreamStats(
        token: String,
        mount: String,
        deviceId: String? = null
    ): HsfStreamStatsResult {
        val encodedMount = java.net.URLEncoder.encode(mount, "UTF-8")
        val url = "$BASE_URL/stream-stats?mount=$encodedMount"

        val json = getJson(
            urlString = url,
            bearerToken = token,
            deviceId = deviceId
        )

        return HsfStreamStatsResult(
            success = json.optBoolean("success", false),
            mount = json.optStringOrNull("mount"),
            label = json.optStringOrNull("label"),
            listeners = json.takeIf { it.has("listeners") }?.optInt("listeners"),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * Only array entries that are objects and have a non-blank url become HsfArchiveFile values;
     * all other entries are skipped without an error.
     */
    fun getArchiveFiles(
        token: String,
        agency: String,
        deviceId: String? = null
    ): HsfArchiveFilesResult {
        val encodedAgency = java.net.URLEncoder.encode(agency, "UTF-8")
        val url = "$BASE_URL/archive-files?agency=$encodedAgency"

        val json = getJson(
            urlString = url,
            bearerToken = token,
            deviceId = deviceId
        )

        val filesJson = json.optJSONArray("files")
        val files = mutableListOf<HsfArchiveFile>()

        if (filesJson != null) {
            for (i in 0 until filesJson.length()) {
                val itemJson = filesJson.optJSONObject(i) ?: continue
                val fileUrl = itemJson.optStringOrNull("url") ?: continue

                // Missing fields get defaults: title "Archive Recording", agency falls back to the
                // requested agency, day "today", and timestamp 0. For example, {"url":"u"} with
                // agency "x" gives ("Archive Recording", "u", "x", "today", 0).
                files.add(
                    HsfArchiveFile(
                        title = itemJson.optStringOrNull("title") ?: "Archive Recording",
                        url = fileUrl,
                        agency = itemJson.optStringOrNull("agency") ?: agency,
                        day = itemJson.optStringOrNull("day") ?: "today",
                        timestamp = itemJson.takeIf { it.has("timestamp") }?.optLong("timestamp") ?: 0L
                    )
                )
            }
        }

        return HsfArchiveFilesResult(
            success = json.optBoolean("success", false),
            agency = json.optStringOrNull("agency"),
            label = json.optStringOrNull("label"),
            files = files,
            message = json.optStringOrNull("message")
        )
    }


    /**
     * The default limit of 4 goes into the query, and the "_" timestamp makes every request URL
     * unique.
     */
    fun getArrestMapDates(
        token: String,
        deviceId: String? = null,
        limit: Int = 4
    ): HsfArrestMapDatesResult {
        val url = "$BASE_URL/arrest-map-dates?limit=$limit&_=${System.currentTimeMillis()}"

        val json = getJson(
            urlString = url,
            bearerToken = token,
            deviceId = deviceId
        )

        val datesJson = json.optJSONArray("dates")
        val dates = mutableListOf<HsfArrestMapDate>()

        if (datesJson != null) {
            for (i in 0 until datesJson.length()) {
                val itemJson = datesJson.optJSONObject(i) ?: continue
                // An entry without a date is skipped. label falls back to the date text itself and
                // count to 0, so {"date":"d"} becomes ("d", "d", 0).
                val dateValue = itemJson.optStringOrNull("date") ?: continue

                dates.add(
                    HsfArrestMapDate(
                        date = dateValue,
                        label = itemJson.optStringOrNull("label") ?: dateValue,
                        count = itemJson.optInt("count", 0)
                    )
                )
            }
        }

        return HsfArrestMapDatesResult(
            success = json.optBoolean("success", false),
            dates = dates,
            message = json.optStringOrNull("message")
        )
    }

    /**
     * Registers a push token for this device under the app's bearer token. tokenCount is null
     * unless the reply contains token_count.
     */
    fun saveDeviceToken(
        appToken: String,
        fcmToken: String,
        deviceId: String? = null,
        deviceName: String? = null,
        deviceMetadata: DeviceMetadata? = null
    ): HsfDeviceTokenResult {
        // "platform" is first set to "android", but putDeviceMetadata replaces it with
        // metadata.platform when metadata is present. device_id and device_name are replaced in
        // the same way.
        val body = JSONObject().apply {
            put("fcm_token", fcmToken)
            put("platform", "android")
            put("device_id", deviceId)
            put("device_name", deviceName)
            putDeviceMetadata(this, deviceMetadata)
        }

        val json = postJson(
            urlString = "$BASE_URL/device-token",
            payload = body,
            bearerToken = appToken,
            deviceId = deviceId,
            deviceName = deviceName,
            deviceMetadata = deviceMetadata
        )

        return HsfDeviceTokenResult(
            success = json.optBoolean("success", false),
            message = json.optStringOrNull("message"),
            tokenCount = json.takeIf { it.has("token_count") }?.optInt("token_count")
        )
    }

    /**
     * The server returns a URL for the given article, which the result carries as url; the result
     * is unsuccessful when success is missing.
     */
    fun createArticleSession(
        appToken: String,
        articleUrl: String,
        deviceId: String? = null
    ): HsfArticleSessionResult {
        val body = JSONObject().apply {
            put("url", articleUrl)
        }

        val json = postJson(
            urlString = "$BASE_URL/article-session",
            payload = body,
            bearerToken = appToken,
            deviceId = deviceId
        )

        return HsfArticleSessionResult(
            success = json.optBoolean("success", false),
            url = json.optStringOrNull("url"),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * Same request shape as createArticleSession but posted to the map endpoint. It reuses
     * HsfArticleSessionResult because the reply fields are identical.
     */
    fun createMapSession(
        appToken: String,
        mapUrl: String,
        deviceId: String? = null
    ): HsfArticleSessionResult {
        val body = JSONObject().apply {
            put("url", mapUrl)
        }

        val json = postJson(
            urlString = "$BASE_URL/map-session",
            payload = body,
            bearerToken = appToken,
            deviceId = deviceId
        )

        return HsfArticleSessionResult(
            success = json.optBoolean("success", false),
            url = json.optStringOrNull("url"),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * Posts a reaction string for an article. The reply carries the reaction the server stored and
     * per-reaction counts, which optIntMap reads.
     */
    fun saveArticleReaction(
        appToken: String,
        articleUrl: String,
        reaction: String,
        deviceId: String? = null
    ): HsfArticleReactionResult {
        val body = JSONObject().apply {
            put("url", articleUrl)
            put("reaction", reaction)
        }

        val json = postJson(
            urlString = "$BASE_URL/article-reaction",
            payload = body,
            bearerToken = appToken,
            deviceId = deviceId
        )

        return HsfArticleReactionResult(
            success = json.optBoolean("success", false),
            message = json.optStringOrNull("message"),
            reaction = json.optStringOrNull("reaction"),
            counts = json.optIntMap("counts")
        )
    }

    /**
     * Reads the same reaction fields as saveArticleReaction with GET. The article URL is
     * form-encoded because it travels inside the query.
     */
    fun getArticleReactions(
        appToken: String,
        articleUrl: String,
        deviceId: String? = null
    ): HsfArticleReactionsResult {
        val encodedUrl = java.net.URLEncoder.encode(articleUrl, "UTF-8")
        val url = "$BASE_URL/article-reactions?url=$encodedUrl"

        val json = getJson(
            urlString = url,
            bearerToken = appToken,
            deviceId = deviceId
        )

        return HsfArticleReactionsResult(
            success = json.optBoolean("success", false),
            message = json.optStringOrNull("message"),
            reaction = json.optStringOrNull("reaction"),
            counts = json.optIntMap("counts")
        )
    }


    /**
     * pinned is null unless the server sends it. urls is the list of pinned article URLs after
     * trimming and dropping blank entries.
     */
    fun getPinnedArticles(
        appToken: String,
        deviceId: String? = null
    ): HsfPinnedArticlesResult {
        val url = "$BASE_URL/pinned-articles?_=${System.currentTimeMillis()}"

        val json = getJson(
            urlString = url,
            bearerToken = appToken,
            deviceId = deviceId
        )

        val urlsJson = json.optJSONArray("urls")
        val urls = mutableListOf<String>()

        // The same URL-list parsing appears in the four pinned and seen methods. A value of "  a
        // " is kept as "a", and "" or "   " is dropped.
        if (urlsJson != null) {
            for (i in 0 until urlsJson.length()) {
                val value = urlsJson.optString(i, "").trim()
                if (value.isNotBlank()) {
                    urls.add(value)
                }
            }
        }

        return HsfPinnedArticlesResult(
            success = json.optBoolean("success", false),
            urls = urls,
            pinned = json.takeIf { it.has("pinned") }?.optBoolean("pinned"),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * The reply is parsed like getPinnedArticles, so the caller gets the updated URL list in the
     * same response and does not need a second GET.
     */
    fun setPinnedArticle(
        appToken: String,
        articleUrl: String,
        pinned: Boolean,
        deviceId: String? = null
    ): HsfPinnedArticlesResult {
        val body = JSONObject().apply {
            put("url", articleUrl)
            put("pinned", pinned)
        }

        val json = postJson(
            urlString = "$BASE_URL/pinned-article",
            payload = body,
            bearerToken = appToken,
            deviceId = deviceId
        )

        val urlsJson = json.optJSONArray("urls")
        val urls = mutableListOf<String>()

        if (urlsJson != null) {
            for (i in 0 until urlsJson.length()) {
                val value = urlsJson.optString(i, "").trim()
                if (value.isNotBlank()) {
                    urls.add(value)
                }
            }
        }

        return HsfPinnedArticlesResult(
            success = json.optBoolean("success", false),
            urls = urls,
            pinned = json.takeIf { it.has("pinned") }?.optBoolean("pinned"),
            message = json.optStringOrNull("message")
        )
    }


    /**
     * Mirrors getPinnedArticles for seen articles: seen is null when the key is absent, and urls
     * holds the trimmed, non-blank entries.
     */
    fun getSeenArticles(
        appToken: String,
        deviceId: String? = null
    ): HsfSeenArticlesResult {
        val url = "$BASE_URL/seen-articles?_=${System.currentTimeMillis()}"

        val json = getJson(
            urlString = url,
            bearerToken = appToken,
            deviceId = deviceId
        )

        val urlsJson = json.optJSONArray("urls")
        val urls = mutableListOf<String>()

        if (urlsJson != null) {
            for (i in 0 until urlsJson.length()) {
                val value = urlsJson.optString(i, "").trim()
                if (value.isNotBlank()) {
                    urls.add(value)
                }
            }
        }

        return HsfSeenArticlesResult(
            success = json.optBoolean("success", false),
            urls = urls,
            seen = json.takeIf { it.has("seen") }?.optBoolean("seen"),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * The body carries only the URL, since this call marks an article as seen and has no way to
     * unmark it. The reply is parsed like getSeenArticles.
     */
    fun setSeenArticle(
        appToken: String,
        articleUrl: String,
        deviceId: String? = null
    ): HsfSeenArticlesResult {
        val body = JSONObject().apply {
            put("url", articleUrl)
        }

        val json = postJson(
            urlString = "$BASE_URL/seen-article",
            payload = body,
            bearerToken = appToken,
            deviceId = deviceId
        )

        val urlsJson = json.optJSONArray("urls")
        val urls = mutableListOf<String>()

        if (urlsJson != null) {
            for (i in 0 until urlsJson.length()) {
                val value = urlsJson.optString(i, "").trim()
                if (value.isNotBlank()) {
                    urls.add(value)
                }
            }
        }

        return HsfSeenArticlesResult(
            success = json.optBoolean("success", false),
            urls = urls,
            seen = json.takeIf { it.has("seen") }?.optBoolean("seen"),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * preferences is the raw JSONObject from the reply, or null when absent; it is not validated
     * here.
     */
    fun getPreferences(
        appToken: String,
        deviceId: String? = null
    ): HsfPreferencesResult {
        val url = "$BASE_URL/preferences?_=${System.currentTimeMillis()}"

        val json = getJson(
            urlString = url,
            bearerToken = appToken,
            deviceId = deviceId
        )

        return HsfPreferencesResult(
            success = json.optBoolean("success", false),
            preferences = json.optJSONObject("preferences"),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * The caller's object is nested under a "preferences" key rather than sent as the whole body.
     * The result holds whatever preferences object the server returns.
     */
    fun savePreferences(
        appToken: String,
        preferences: JSONObject,
        deviceId: String? = null
    ): HsfPreferencesResult {
        val body = JSONObject().apply {
            put("preferences", preferences)
        }

        val json = postJson(
            urlString = "$BASE_URL/preferences",
            payload = body,
            bearerToken = appToken,
            deviceId = deviceId
        )

        return HsfPreferencesResult(
            success = json.optBoolean("success", false),
            preferences = json.optJSONObject("preferences"),
            message = json.optStringOrNull("message")
        )
    }

    /**
     * Sends payload as a JSON POST and returns the parsed reply. Device headers are added only for
     * values that are present, and blank strings count as absent.
     */
    private fun postJson(
        urlString: String,
        payload: JSONObject,
        bearerToken: String?,
        deviceId: String? = null,
        deviceName: String? = null,
        deviceMetadata: DeviceMetadata? = null
    ): JSONObject {
        // openConnection only creates the connection object; no network traffic happens until the
        // body is written.
        val connection = URL(urlString).openConnection() as HttpURLConnection

        return try {
            connection.requestMethod = "POST"
            // Both limits are 15,000 ms, so connecting and each read can each wait up to 15
            // seconds before throwing a timeout.
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")

            // A null or blank token sends no Authorization header at all, instead of an empty
            // "Bearer " value.
            if (!bearerToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $bearerToken")
            }

            if (!deviceId.isNullOrBlank()) {
                connection.setRequestProperty("X-HSF-Device-ID", deviceId)
            }

            if (!deviceName.isNullOrBlank()) {
                connection.setRequestProperty("X-HSF-Device-Name", deviceName)
            }

            // All six metadata headers are sent together. The numeric fields are turned into text
            // because header values are strings.
            if (deviceMetadata != null) {
                connection.setRequestProperty("X-HSF-Platform", deviceMetadata.platform)
                connection.setRequestProperty("X-HSF-Device-Model", deviceMetadata.model)
                connection.setRequestProperty("X-HSF-Android-Version", deviceMetadata.androidVersion)
                connection.setRequestProperty("X-HSF-SDK-Int", deviceMetadata.sdkInt.toString())
                connection.setRequestProperty("X-HSF-App-Version", deviceMetadata.appVersionName)
                connection.setRequestProperty("X-HSF-App-Version-Code", deviceMetadata.appVersionCode.toString())
            }

            // use closes the writer and the request stream even if write fails. Writing here,
            // before readJsonResponse asks for the status code, is the order a POST body needs.
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            // The reply is read inside the try, before finally disconnects, so the body is
            // complete when the connection closes.
            readJsonResponse(connection)
        } finally {
            // Runs on success and on every exception, so no connection is left open.
            connection.disconnect()
        }
    }

    /**
     * Sends a GET with caching turned off. Unlike postJson, it adds only the device-id header.
     */
    private fun getJson(
        urlString: String,
        bearerToken: String?,
        deviceId: String? = null
    ): JSONObject {
        val connection = URL(urlString).openConnection() as HttpURLConnection

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // Turning off the client cache and sending no-cache headers stops a stored copy being
            // returned. This matters for lists that change, such as pinned or seen URLs.
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            connection.setRequestProperty("Pragma", "no-cache")

            if (!bearerToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $bearerToken")
            }

            if (!deviceId.isNullOrBlank()) {
                connection.setRequestProperty("X-HSF-Device-ID", deviceId)
            }

            readJsonResponse(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reading responseCode waits for the status line. Codes 200 through 299 read the normal
     * stream; any other code reads the error body and falls back to the normal stream when there
     * is none.
     */
    private fun readJsonResponse(connection: HttpURLConnection): JSONObject {
        // Error responses still carry a JSON body, so read the error stream when there is one.
        val stream: InputStream =
            if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }

        // readText loads the whole body into memory, and use closes the reader and the stream
        // beneath it.
        val responseText = BufferedReader(InputStreamReader(stream)).use { reader ->
            reader.readText()
        }

        // A blank body becomes a synthetic failure object, so callers get success false with this
        // message instead of a parse exception.
        if (responseText.isBlank()) {
            return JSONObject().apply {
                put("success", false)
                put("message", "Empty server response.")
            }
        }

        // Text that is not a JSON object, such as an HTML error page, makes the JSONObject
        // constructor throw.
        return JSONObject(responseText)
    }

    /**
     * Collects headline entries from the "items" array. A missing array gives an empty list.
     */
    private fun parseHeadlineItems(json: JSONObject): List<HsfRssItem> {
        val itemsJson = json.optJSONArray("items")
        val items = mutableListOf<HsfRssItem>()

        if (itemsJson != null) {
            for (i in 0 until itemsJson.length()) {
                val item = itemsJson.optJSONObject(i) ?: continue

                // The continue inside the title argument skips the whole item when the title is
                // missing or blank. link, pubDate and excerpt default to empty strings instead.
                items.add(
                    HsfRssItem(
                        title = item.optStringOrNull("title") ?: continue,
                        link = item.optStringOrNull("link") ?: "",
                        pubDate = item.optStringOrNull("pubDate") ?: "",
                        categories = item.optStringList("categories"),
                        excerpt = item.optStringOrNull("excerpt") ?: ""
                    )
                )
            }
        }

        return items
    }

    /**
     * Returns the trimmed string, or null when the key is absent, JSON null, or blank after
     * trimming. For example, "  Hi " gives "Hi" and "   " gives null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? {
        // The isNull check stops a JSON null from being read through optString as text.
        if (!has(name) || isNull(name)) return null

        val value = optString(name, "").trim()

        return value.ifBlank { null }
    }

    /**
     * A missing array gives an empty list. Entries are trimmed and blanks are dropped, so [" a ",
     * "", "b"] gives ["a", "b"].
     */
    private fun JSONObject.optStringList(name: String): List<String> {
        val jsonArray = optJSONArray(name) ?: return emptyList()
        val values = mutableListOf<String>()

        for (i in 0 until jsonArray.length()) {
            val value = jsonArray.optString(i, "").trim()

            if (value.isNotBlank()) {
                values.add(value)
            }
        }

        return values
    }


    /**
     * Copies every metadata field into the body. With null metadata it adds nothing and leaves any
     * device_id or device_name the caller already put in place.
     */
    private fun putDeviceMetadata(
        json: JSONObject,
        metadata: DeviceMetadata?
    ) {
        if (metadata == null) return

        json.put("platform", metadata.platform)
        json.put("device_id", metadata.deviceId)
        json.put("device_name", metadata.deviceName)
        json.put("device_manufacturer", metadata.manufacturer)
        json.put("device_model", metadata.model)
        json.put("android_version", metadata.androidVersion)
        json.put("sdk_int", metadata.sdkInt)
        json.put("app_version_name", metadata.appVersionName)
        json.put("app_version_code", metadata.appVersionCode)
    }

    /**
     * Each key of the named object maps to its value read by optInt. Numeric strings are converted
     * and other values become 0, so {"like":"5","x":true} gives {like=5, x=0}.
     */
    private fun JSONObject.optIntMap(name: String): Map<String, Int> {
        val jsonObject = optJSONObject(name) ?: return emptyMap()
        val values = mutableMapOf<String, Int>()

        for (key in jsonObject.keys()) {
            values[key] = jsonObject.optInt(key, 0)
        }

        return values
    }

    /**
     * Keeps only positive integers. Entries that are zero, negative or not numbers are dropped, so
     * [3, 0, -1, "7"] gives [3, 7].
     */
    private fun JSONObject.optIntList(name: String): List<Int> {
        val jsonArray = optJSONArray(name) ?: return emptyList()
        val values = mutableListOf<Int>()

        for (i in 0 until jsonArray.length()) {
            val value = jsonArray.optInt(i, 0)
            if (value > 0) {
                values.add(value)
            }
        }

        return values
    }
}
