package com.tortavex

// Marks a headline as seen on the server when a token is available.
internal class ArticleMarkSeenAction(
    private val activity: MainActivity,
    private val item: HsfRssItem
) : Function0<Unit> {
    override fun invoke() {
        val token = activity.appToken
        val deviceId = DeviceIdentity.getId(activity)
        // With no token or a blank one nothing is sent and the headline is not marked seen.
        if (!token.isNullOrBlank()) {
            SeenHeadlineStore.markSeenWithServer(
                activity,
                token,
                item.link,
                deviceId
            )
        }
    }
}
