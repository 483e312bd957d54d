/*
 * Parses an RSS-style XML stream into news items using a pull parser with namespaces turned off.
 * parse closes the stream when done and moves to the first tag. readFeed then walks every event,
 * filling the current item from title, category, link and pubDate tags. It appends that item at
 * each closing item tag.
 */
package com.tortavex

import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class XmlParser {
    @Throws(XmlPullParserException::class, IOException::class, ParseException::class)
    fun parse(inputStream: InputStream): List<RssRequest.NewsItem?> {
        val parserFactory = XmlPullParserFactory.newInstance()
        parserFactory.isNamespaceAware = false
        return inputStream.use {
            val parser: XmlPullParser = parserFactory.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(inputStream, null)
            parser.nextTag()
            readFeed(parser)
        }
    }

    @Throws(XmlPullParserException::class, IOException::class, ParseException::class)
    private fun readFeed(parser: XmlPullParser): List<RssRequest.NewsItem?> {
        val entries: MutableList<RssRequest.NewsItem?> = ArrayList()
        var event: Int = parser.eventType
        // This placeholder absorbs title or link tags that appear before the first item, but it is
        // only added to the list at an item end tag.
        var newsItem = RssRequest.NewsItem("", 0L, "", "")

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                // nextText reads the element's text and leaves the parser on its end tag, so the
                // following next call moves past that tag.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "item" -> newsItem = RssRequest.NewsItem("", 0L, "", "")
                    "title" -> newsItem.title = parser.nextText()
                    "category" -> newsItem.category = parser.nextText()
                    "link" -> newsItem.url = parser.nextText()
                    "pubDate" -> newsItem.pubDate = readPubDate(parser)
                }

                XmlPullParser.END_TAG -> if (parser.name == "item") entries.add(newsItem)
            }
            event = parser.next()
        }
        return entries
    }

    @Throws(XmlPullParserException::class, IOException::class, ParseException::class)
    private fun readPubDate(parser: XmlPullParser): Long {
        // Locale.US lets English day and month names parse whatever the device locale. Text that
        // does not fit the pattern throws ParseException, which propagates out of parse.
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        val time = (format.parse(parser.nextText()))?.time
        return time ?: 0L
    }
}
