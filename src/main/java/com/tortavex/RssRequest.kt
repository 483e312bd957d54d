/*
 * Downloads a news feed with a Volley GET and turns the body into a NewsInfo for one RssListener.
 * Volley runs parseNetworkResponse on a worker thread and then, on success, deliverResponse. A
 * network error or any parse exception ends in onDownloadFailed instead.
 */
package com.tortavex

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayInputStream

/**
 * Downloads the site's RSS feed with Volley and parses it with XmlParser.
 */
class RssRequest(
    context: Context,
    private val listener: RssListener,
    url: String = FEED_URL
) : Request<RssRequest.NewsInfo>(Method.GET, url, Response.ErrorListener { listener.onDownloadFailed() }) {

    data class NewsItem(
        var title: String,
        var pubDate: Long,
        var url: String?,
        var category: String
    )

    data class NewsInfo(val list: List<NewsItem>)

    interface RssListener {
        fun onDownloadSucceeded(newsInfo: NewsInfo)
        fun onDownloadFailed()
    }

    init {
        // The tag is the application context, not the one passed in, so the queued request keeps
        // no reference to an Activity.
        tag = context.applicationContext
    }

    override fun getHeaders(): Map<String, String> = RequestQueueHelper.getDefaultHeaders()

    override fun parseNetworkResponse(response: NetworkResponse): Response<NewsInfo> {
        return try {
            // Null entries from XmlParser are dropped, so the list holds only parsed items. An
            // empty result is still a success.
            val items = XmlParser().parse(ByteArrayInputStream(response.data)).filterNotNull()
            Response.success(NewsInfo(items), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: Exception) {
            // A ParseError goes to the error listener, so a malformed feed reaches the caller as
            // onDownloadFailed.
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: NewsInfo) {
        listener.onDownloadSucceeded(response)
    }

    companion object {
        const val FEED_URL = "https://www.news-site.example/feed/"
    }
}

/**
 * Priority items are the press releases and alerts, the types that NotificationChannels sends to
 * its press-alerts channel and QuietHoursManager treats as priority.
 */
fun isPriority(item: RssRequest.NewsItem): Boolean {
    // Normalises the category into a type key, e.g. " Press Release " becomes "press_release".
    // Either check below is enough for priority.
    val type = item.category.trim().lowercase().replace(' ', '_')
    return NotificationChannels.channelForType(type) == NotificationChannels.CHANNEL_PRESS_ALERTS ||
        HsfRssItem(item.title, item.url.orEmpty(), "", listOf(item.category)).isPressRelease
}
