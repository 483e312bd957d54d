/*
 * Downloads a small JSON document over HTTP and turns it into a MaintenanceBanner. It blocks the
 * calling thread until the read ends or an 8-second connect or read timeout runs out.
 */
package com.tortavex

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object MaintenanceBannerManager {

    private const val BANNER_URL = "https://www.scanner-news.example/HSF-maintenance.json"

    /**
     * Errors go to the caller. HttpURLConnection throws IOException when reading the stream of a
     * 4xx or 5xx reply, and JSONObject throws JSONException if the body is not a JSON object.
     */
    @Throws(IOException::class, JSONException::class)
    fun fetch(): MaintenanceBanner {
        val connection = URL(BANNER_URL).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)

            // Missing keys fall back to an inactive banner with a default title and an empty
            // message, and both strings are trimmed.
            return MaintenanceBanner(
                active = json.optBoolean("active", false),
                title = json.optString("title", "HSF Notice").trim(),
                message = json.optString("message", "").trim()
            )
        } finally {
            connection.disconnect()
        }
    }
}
