/*
 * Downloads four RSS feeds, parses their items into HsfRssItem values and returns one merged list
 * of recent items. fetchLatest drives the flow: each URL goes through fetchFeed, which opens an
 * uncached HTTP GET and hands the stream to parseItems, a pull-parser loop that collects title,
 * link, date and categories per item. The merged items are deduplicated, filtered to the last
 * seven days through parseRssDate and capped. All network work blocks and runs on the calling
 * thread.
 */
package com.tortavex

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object RssFeedClient {
    private const val FEED_URL = "https://www.news-site.example/feed/"
    private const val INCIDENT_FEED_URL = "https://www.news-site.example/?cat=1&feed=rss2"
    private const val ARREST_FEED_URL = "https://www.news-site.example/?cat=131&feed=rss2"
    private const val PRESS_FEED_URL = "https://www.news-site.example/?cat=4&feed=rss2"

    /**
     * Feeds are fetched one after another; a feed that throws for any reason adds an empty list,
     * so one failing feed does not empty the result.
     */
    fun fetchLatest(): List<HsfRssItem> {
        val feeds = listOf(
            FEED_URL,
            INCIDENT_FEED_URL,
            ARREST_FEED_URL,
            PRESS_FEED_URL
        )

        // distinctBy keeps the first occurrence, so earlier feeds win on duplicates, and items
        // with a blank link are compared by title. Deduplication runs before the date filter, and
        // the cap of 100 comes last.
        return feeds
            .flatMap { feedUrl ->
                try {
                    fetchFeed(feedUrl)
                } catch (ex: Exception) {
                    emptyList()
                }
            }
            .distinctBy { item -> item.link.ifBlank { item.title } }
            .filter { item -> isWithinLastSevenDays(item) }
            .take(100)
    }

    private fun fetchFeed(feedUrl: String): List<HsfRssItem> {
        // Created outside the try, so a failure here skips the finally block and is caught in
        // fetchLatest.
        val connection = URL(feedUrl).openConnection() as HttpURLConnection

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Caching is turned off locally and by request headers, so each call asks for the
            // current feed.
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml")
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            connection.setRequestProperty("Pragma", "no-cache")

            val factory = XmlPullParserFactory.newInstance()
            // With namespaces off, prefixed tags keep their prefix in parser.name and never match
            // the plain names checked in parseItems.
            factory.isNamespaceAware = false
            val parser = factory.newPullParser()
            parser.setInput(InputStreamReader(connection.inputStream))

            parseItems(parser)
        } finally {
            // Runs whether parsing finishes or throws, so the connection is released either way.
            connection.disconnect()
        }
    }

    private fun parseItems(parser: XmlPullParser): List<HsfRssItem> {
        val items = ArrayList<HsfRssItem>()
        var eventType = parser.eventType
        // Text is only captured between an item's start and end tags, so the channel's own title
        // and link are ignored.
        var insideItem = false
        var currentTag = ""
        var title = ""
        var link = ""
        var pubDate = ""
        var categories = mutableListOf<String>()

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    currentTag = parser.name ?: ""
                    // A new item resets every accumulator, so fields never carry over from one
                    // item to the next.
                    if (currentTag.equals("item", ignoreCase = true)) {
                        insideItem = true
                        title = ""
                        link = ""
                        pubDate = ""
                        categories = mutableListOf()
                    }
                }
                XmlPullParser.TEXT -> {
                    if (insideItem) {
                        // Whitespace-only text is skipped; title, link and date pieces are
                        // appended, while each category text becomes its own entry.
                        val text = parser.text?.trim().orEmpty()
                        if (text.isNotBlank()) {
                            when {
                                currentTag.equals("title", ignoreCase = true) -> title += text
                                currentTag.equals("link", ignoreCase = true) -> link += text
                                currentTag.equals("pubDate", ignoreCase = true) -> pubDate += text
                                currentTag.equals("category", ignoreCase = true) -> categories.add(text)
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if ((parser.name ?: "").equals("item", ignoreCase = true)) {
                        insideItem = false
                        // Items without a title are dropped even when they have a link.
                        if (title.isNotBlank()) {
                            items.add(
                                HsfRssItem(
                                    title = cleanText(title),
                                    link = cleanText(link),
                                    pubDate = cleanText(pubDate),
                                    categories = categories.map { cleanText(it) }
                                )
                            )
                        }
                    }
                    // Clearing the tag after any end tag keeps text after a closing tag from being
                    // added to the field just closed.
                    currentTag = ""
                }
            }
            eventType = parser.next()
        }

        // Each feed adds at most its first 50 items.
        return items.take(50)
    }

    /**
     * Strips CDATA markers and replaces a few character entities with their characters, then
     * trims.
     */
    private fun cleanText(value: String): String {
        return value
            .replace("<![CDATA[", "")
            .replace("]]>", "")
            .replace("&amp;", "&")
            .replace("&#8211;", "–")
            .replace("&#8217;", "'")
            .replace("&#8220;", "\"")
            .replace("&#8221;", "\"")
            .trim()
    }

    private fun isWithinLastSevenDays(item: HsfRssItem): Boolean {
        // Items with no date, or a date no format can parse, are kept rather than dropped.
        val parsedDate = parseRssDate(item.pubDate) ?: return true
        // Seven days is 604,800,000 milliseconds; the Long literals keep the whole product in Long
        // arithmetic.
        val sevenDaysAgoMillis = System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L)

        return parsedDate.time >= sevenDaysAgoMillis
    }

    private fun parseRssDate(pubDate: String): Date? {
        if (pubDate.isBlank()) {
            return null
        }

        // Tried in order; Z takes numeric offsets such as +0000, and z takes zone names such as
        // GMT.
        val formats = listOf(
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm:ss z"
        )

        for (format in formats) {
            try {
                // A new formatter for each attempt, with Locale.US so English day and month names
                // parse whatever the device locale; a parse failure moves on to the next format.
                val formatter = SimpleDateFormat(format, Locale.US)
                val date: Date? = formatter.parse(pubDate)
                if (date != null) {
                    return date
                }
            } catch (_: Exception) {
            }
        }

        return null
    }
}
