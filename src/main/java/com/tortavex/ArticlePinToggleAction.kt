package com.tortavex

// Toggles the pin state of a headline on the server, then reports the result on the UI thread.
internal class ArticlePinToggleAction(
    private val activity: MainActivity,
    private val item: HsfRssItem
) : Function0<Unit> {
    override fun invoke() {
        val token = activity.appToken
        val deviceId = DeviceIdentity.getId(activity)
        // Read before the toggle so the message reports the state that was changed, not the
        // returned one.
        val wasPinned = PinnedArticleStore.isPinned(activity, item.link)
        val updatedPinned = PinnedArticleStore.toggleWithServer(
            activity,
            token.orEmpty(),
            item.link,
            deviceId
        )

        activity.runOnUiThread {
            // A null result from the toggle is treated as failure; nothing is redrawn.
            if (updatedPinned == null) {
                ErrorUi.showShort(activity, "Could not update pin.")
            } else {
                ErrorUi.showShort(activity, if (wasPinned) "Headline unpinned." else "Headline pinned.")
                activity.showHeadlines()
            }
        }
    }
}
