/*
 * Runs the stream URL request off the UI thread, turning any exception into a failed result with a
 * connection message, then finishes on the UI thread. A failure or a blank URL drops the feed from
 * activeStreams, persists that state, redraws the mixer and scanner list and shows a long error.
 * On success the URL is cached when an expiry came back, the service starts and listener counts
 * are reloaded.
 */
package com.tortavex

// Requests a stream URL for the feed and starts playback, or rolls back the stream state on failure.
internal class ScannerFeedStarter(
    private val token: String,
    private val mount: String,
    private val activity: MainActivity,
    private val feedName: String
) : Function0<Unit> {
    override fun invoke() {
        val result = try {
            HsfApiClient.getStreamUrl(token, mount, DeviceIdentity.getId(activity))
        } catch (_: Exception) {
            HsfStreamUrlResult(
                false,
                null,
                null,
                null,
                null,
                "Could not connect to stream service."
            )
        }

        activity.runOnUiThread {
            if (!result.success || result.url.isNullOrBlank()) {
                // The feed is removed before persistStreamState, so the saved state and the
                // redrawn views reflect the failed start.
                activity.activeStreams.remove(feedName)
                activity.persistStreamState()
                activity.updateMiniMixer()
                activity.showScanners()
                ErrorUi.showLong(activity, result.message ?: "Unable to start stream.")
            } else {
                // Without an expiry the URL is not cached and playback still starts.
                if (result.expires != null) {
                    StreamUrlCache.save(activity, mount, result.url, result.expires)
                }
                activity.startScannerService(feedName, result.url)
                activity.markScannerFeedActive(feedName)
                activity.listenerCountsLoadedAt = 0L
                activity.loadScannerListenerCounts()
                StreamHealthUi.showStreamStarted(activity, feedName)
            }
        }
    }
}
