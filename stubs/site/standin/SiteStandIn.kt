// Stand-in for the news site's servers, which can't be reached here: its member API
// (wp-json/hsf/v1), its RSS feeds, the app update file, the maintenance notice and the sponsor
// image. An HTTP server on 127.0.0.1 keeps its state in memory; install() points every https host
// that the app names at it, keeping the host as the first part of the path.
//
// Paywall: every email is answered as not an active member. Only a test's own call to
// makeActiveMember() makes one a member.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.URLStreamHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object SiteStandIn {
    private const val API_PREFIX = "/www.newsportal.example/wp-json/hsf/v1/"
    private const val SITE = "https://www.desertwire.example"
    private const val HOUR_MS = 60L * 60L * 1000L
    private val MOUNTS = mapOf("lhcpd" to "Police Dispatch", "lhcfd" to "Fire Dispatch", "mcso" to "Sheriff Dispatch")

    private class Account(val id: Int, val email: String, val name: String) {
        var token: String? = null
        val pins = linkedSetOf<String>()
        val seen = linkedSetOf<String>()
        var preferences = JSONObject()
        val deviceTokens = linkedSetOf<String>()
    }

    private class Headline(val title: String, val link: String, val time: Long, val categories: List<String>, val excerpt: String) {
        val section: String
            get() {
                val text = (categories + title).joinToString(" ").lowercase(Locale.ROOT)
                return when {
                    "press release" in text -> "press_releases"
                    "arrest" in text -> "arrests"
                    else -> "incidents"
                }
            }
    }

    private class StreamGrant(val mount: String, val email: String, val expires: Long)

    private val members = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val endedTokens = mutableSetOf<String>()
    private val reactions = mutableMapOf<String, MutableMap<String, String>>()
    private val streamGrants = mutableMapOf<String, StreamGrant>()
    private var headlines: List<Headline> = emptyList()
    private var server: HttpServer? = null

    /** Set by a test to make every API call fail with a server error. */
    @Volatile
    var apiDown = false

    /** Set by a test to make the RSS feeds fail with a server error. */
    @Volatile
    var feedsDown = false

    val port: Int
        get() = server!!.address.port

    /** Starts the server once and points the app's https hosts at it. */
    @Synchronized
    fun install() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection =
                    URL("http", "127.0.0.1", port, "/" + url.host + url.file).openConnection()
            }
        }
        reset()
    }

    /** Forgets every member, session and stored value, and dates the headlines from now. */
    @Synchronized
    fun reset() {
        members.clear()
        tokens.clear()
        endedTokens.clear()
        reactions.clear()
        streamGrants.clear()
        apiDown = false
        feedsDown = false
        val data = JSONArray(javaClass.getResourceAsStream("/headlines.json")!!.bufferedReader().readText())
        val now = System.currentTimeMillis()
        headlines = (0 until data.length()).map { i ->
            val item = data.getJSONObject(i)
            Headline(
                item.getString("title"),
                "$SITE/${item.getString("slug")}/",
                now - item.getLong("hours_ago") * HOUR_MS,
                (0 until item.getJSONArray("categories").length()).map { item.getJSONArray("categories").getString(it) },
                item.getString("excerpt")
            )
        }.sortedByDescending { it.time }
    }

    /** The paywall's only door: a test's own call makes an email an active member. */
    @Synchronized
    fun makeActiveMember(email: String, name: String = "Test Member") {
        val key = email.trim().lowercase(Locale.ROOT)
        members.getOrPut(key) { Account(members.size + 1, key, name) }
    }

    @Synchronized
    fun storedPreferences(email: String): JSONObject? = members[email.lowercase(Locale.ROOT)]?.preferences

    @Synchronized
    fun deviceTokens(email: String): Set<String> = members[email.lowercase(Locale.ROOT)]?.deviceTokens?.toSet().orEmpty()

    private fun handle(exchange: HttpExchange) {
        val (status, type, body) = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            Triple(500, "application/json", json(false, "Stand-in error: ${e.message}").toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(exchange: HttpExchange): Triple<Int, String, ByteArray> {
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        return when {
            path.startsWith(API_PREFIX) -> {
                if (apiDown) return Triple(503, "application/json", "".toByteArray())
                val body = exchange.requestBody.bufferedReader().readText()
                val (status, reply) = api(path.removePrefix(API_PREFIX), exchange, query, if (body.isBlank()) JSONObject() else JSONObject(body))
                Triple(status, "application/json", reply.toString().toByteArray())
            }
            path.startsWith("/www.news-site.example/") && feedsDown -> Triple(503, "text/plain", "Unavailable".toByteArray())
            path.startsWith("/www.news-site.example/") -> Triple(200, "application/rss+xml", rss(query["cat"]).toByteArray())
            path == "/downloads.example/HSF-version.json" -> file("/HSF-version.json", "application/json")
            path == "/www.scanner-news.example/HSF-maintenance.json" -> file("/HSF-maintenance.json", "application/json")
            path == "/www.local-alerts.example/wp-content/uploads/2023/04/sponsor-ad.jpg" -> file("/sponsor-ad.jpg", "image/png")
            else -> Triple(404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun file(name: String, type: String) =
        Triple(200, type, javaClass.getResourceAsStream(name)!!.readBytes())

    private fun api(endpoint: String, exchange: HttpExchange, query: Map<String, String>, body: JSONObject): Pair<Int, JSONObject> {
        if (endpoint == "login") return login(body.optString("email"))

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val account = token?.let { tokens[it] }
        if (account == null) {
            val message = if (token != null && token in endedTokens) {
                "This account was signed in on another device."
            } else {
                "Invalid app session. Please sign in again."
            }
            return 401 to json(false, message)
        }

        return when (endpoint) {
            "me" -> 200 to userReply(account).put("success", true).put("active", true)
            "headlines" -> 200 to json(true).put("items", items(headlines.take(query["limit"]?.toIntOrNull() ?: 100)))
            "search" -> 200 to search(query)
            "stream-url" -> streamUrl(account, query["mount"].orEmpty())
            "stream-stats" -> streamStats(query["mount"].orEmpty())
            "archive-files" -> archiveFiles(query["agency"].orEmpty())
            "arrest-map-dates" -> 200 to arrestMapDates(query["limit"]?.toIntOrNull() ?: 4)
            "device-token" -> {
                account.deviceTokens.add(body.getString("fcm_token"))
                200 to json(true).put("token_count", account.deviceTokens.size)
            }
            "article-session", "map-session" -> session(body.optString("url"))
            "article-reaction" -> {
                val url = body.getString("url")
                reactions.getOrPut(url) { mutableMapOf() }[account.email] = body.getString("reaction")
                200 to reactionReply(account, url)
            }
            "article-reactions" -> 200 to reactionReply(account, query["url"].orEmpty())
            "pinned-articles" -> 200 to json(true).put("urls", JSONArray(account.pins))
            "pinned-article" -> {
                val url = body.getString("url")
                val pinned = body.getBoolean("pinned")
                if (pinned) account.pins.add(url) else account.pins.remove(url)
                200 to json(true).put("urls", JSONArray(account.pins)).put("pinned", pinned)
            }
            "seen-articles" -> 200 to json(true).put("urls", JSONArray(account.seen))
            "seen-article" -> {
                account.seen.add(body.getString("url"))
                200 to json(true).put("urls", JSONArray(account.seen)).put("seen", true)
            }
            "preferences" -> {
                if (exchange.requestMethod == "POST") account.preferences = body.getJSONObject("preferences")
                200 to json(true).put("preferences", account.preferences)
            }
            else -> 404 to json(false, "Unknown endpoint.")
        }
    }

    // One login per account: a new sign-in ends the session that was live before it.
    private fun login(email: String): Pair<Int, JSONObject> {
        val account = members[email.trim().lowercase(Locale.ROOT)]
            ?: return 403 to json(false, "An active membership is required to use this app.").put("active", false)
        account.token?.let {
            tokens.remove(it)
            endedTokens.add(it)
        }
        val token = UUID.randomUUID().toString()
        account.token = token
        tokens[token] = account
        return 200 to userReply(account)
            .put("success", true)
            .put("active", true)
            .put("token", token)
    }

    private fun userReply(account: Account): JSONObject = JSONObject()
        .put("user", JSONObject()
            .put("id", account.id)
            .put("name", account.name)
            .put("email", account.email)
            .put("membership_level_ids", JSONArray(listOf(2))))
        .put("preferences", account.preferences)

    private fun search(query: Map<String, String>): JSONObject {
        val term = query["term"].orEmpty().trim()
        val section = query["section"] ?: "all"
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val perPage = (query["per_page"]?.toIntOrNull() ?: 50).coerceAtLeast(1)
        val matches = headlines.filter { headline ->
            (section == "all" || headline.section == section) &&
                (headline.title.contains(term, ignoreCase = true) || headline.excerpt.contains(term, ignoreCase = true))
        }
        return json(true)
            .put("term", term)
            .put("section", section)
            .put("section_label", section.replace('_', ' ').replaceFirstChar { it.uppercase() })
            .put("total", matches.size)
            .put("pages", (matches.size + perPage - 1) / perPage)
            .put("items", items(matches.drop((page - 1) * perPage).take(perPage)))
    }

    private fun streamUrl(account: Account, mount: String): Pair<Int, JSONObject> {
        val label = MOUNTS[mount] ?: return 404 to json(false, "Unknown stream.")
        val key = UUID.randomUUID().toString()
        val expires = System.currentTimeMillis() / 1000L + 3600L
        streamGrants[key] = StreamGrant(mount, account.email, expires)
        return 200 to json(true)
            .put("mount", mount)
            .put("label", label)
            .put("url", "https://streams.desertwire.example/$mount?key=$key")
            .put("expires", expires)
    }

    // Listeners are the members holding an unexpired stream URL for the mount.
    private fun streamStats(mount: String): Pair<Int, JSONObject> {
        val label = MOUNTS[mount] ?: return 404 to json(false, "Unknown stream.")
        val now = System.currentTimeMillis() / 1000L
        val listeners = streamGrants.values.filter { it.mount == mount && it.expires > now }.map { it.email }.toSet().size
        return 200 to json(true).put("mount", mount).put("label", label).put("listeners", listeners)
    }

    private fun archiveFiles(agency: String): Pair<Int, JSONObject> {
        val label = MOUNTS[agency] ?: return 404 to json(false, "Unknown agency.")
        val now = System.currentTimeMillis()
        val files = JSONArray()
        listOf("today" to 0, "yesterday" to 1).forEach { (day, daysAgo) ->
            val time = now - daysAgo * 24L * HOUR_MS
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(time))
            files.put(JSONObject()
                .put("title", "$label recording $date")
                .put("url", "$SITE/$agency-archive/$date/")
                .put("agency", agency)
                .put("day", day)
                .put("timestamp", time / 1000L))
        }
        return 200 to json(true).put("agency", agency).put("label", label).put("files", files)
    }

    private fun arrestMapDates(limit: Int): JSONObject {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val labelFormat = SimpleDateFormat("MMM d", Locale.US)
        val dates = JSONArray()
        headlines.filter { it.section == "arrests" }
            .groupBy { dateFormat.format(Date(it.time)) }
            .toList()
            .sortedByDescending { it.first }
            .take(limit)
            .forEach { (date, arrests) ->
                dates.put(JSONObject()
                    .put("date", date)
                    .put("label", labelFormat.format(Date(arrests.first().time)))
                    .put("count", arrests.size))
            }
        return json(true).put("dates", dates)
    }

    // Sessions are handed out only for pages of the site and its incident map.
    private fun session(url: String): Pair<Int, JSONObject> {
        val host = try {
            URL(url).host
        } catch (_: Exception) {
            ""
        }
        val onSite = listOf("desertwire.example", "incident-news.example").any { host == it || host.endsWith(".$it") }
        if (!onSite) return 400 to json(false, "That page is not part of the site.")
        return 200 to json(true).put(
            "url",
            "$SITE/app-session/?key=${UUID.randomUUID()}&redirect=${URLEncoder.encode(url, "UTF-8")}"
        )
    }

    private fun reactionReply(account: Account, url: String): JSONObject {
        val byUser = reactions[url].orEmpty()
        val counts = JSONObject()
        byUser.values.groupingBy { it }.eachCount().forEach { (reaction, count) -> counts.put(reaction, count) }
        return json(true).put("reaction", byUser[account.email] ?: JSONObject.NULL).put("counts", counts)
    }

    private fun items(list: List<Headline>): JSONArray = JSONArray(list.map { headline ->
        JSONObject()
            .put("title", headline.title)
            .put("link", headline.link)
            .put("pubDate", rssDate(headline.time))
            .put("categories", JSONArray(headline.categories))
            .put("excerpt", headline.excerpt)
    })

    private fun rss(category: String?): String {
        val section = when (category) {
            "1" -> "incidents"
            "131" -> "arrests"
            "4" -> "press_releases"
            else -> null
        }
        val entries = headlines.filter { section == null || it.section == section }.joinToString("") { headline ->
            "<item><title>${xml(headline.title)}</title><link>${headline.link}</link>" +
                "<pubDate>${rssDate(headline.time)}</pubDate>" +
                headline.categories.joinToString("") { "<category>${xml(it)}</category>" } + "</item>"
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>" +
            "<link>$SITE/</link>$entries</channel></rss>"
    }

    private fun rssDate(time: Long): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(Date(time))

    private fun xml(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun json(success: Boolean, message: String? = null): JSONObject =
        JSONObject().put("success", success).apply { if (message != null) put("message", message) }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
}
