/*
 * Requests a map session off the UI thread and turns any exception into a failed result with a
 * fixed message. On the UI thread it then either hides the loading view and shows an error, or
 * loads the returned URL into the given WebView.
 */
package com.tortavex

import android.view.View
import android.webkit.WebView

// Creates a map session and loads its URL into the web view, or shows an error.
internal class MapSessionLoader(
    private val token: String,
    private val mapUrl: String,
    private val activity: MainActivity,
    private val webView: WebView
) : Function0<Unit> {
    override fun invoke() {
        val result = try {
            HsfApiClient.createMapSession(
                token,
                mapUrl,
                DeviceIdentity.getId(activity)
            )
        } catch (_: Exception) {
            HsfArticleSessionResult(false, null, "Could not create map session.")
        }

        activity.runOnUiThread {
            // A result marked successful but with a null or blank URL is handled as a failure.
            if (!result.success || result.url.isNullOrBlank()) {
                activity.mapLoadingView?.visibility = View.GONE
                activity.showMapError(result.message ?: "The incident map could not be loaded.")
            } else {
                webView.loadUrl(result.url)
            }
        }
    }
}
