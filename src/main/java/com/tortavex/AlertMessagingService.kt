package com.tortavex

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives push messages and new push tokens.
 */
class AlertMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Without a "type" field, the sending topic is used as the type, with its "/topics/"
        // prefix removed.
        val type = data["type"] ?: message.from?.removePrefix("/topics/")
        // A missing or blank title drops the message; nothing is posted.
        val title = data["title"]?.takeIf { it.isNotBlank() } ?: return
        // Quiet hours hold a message back before any channel or notification is touched.
        if (!QuietHoursManager.shouldShowNotification(this, type)) return

        // The poster knows four topics; the server's message types map onto them by channel.
        val topic = when (NotificationChannels.channelForType(type)) {
            NotificationChannels.CHANNEL_PRESS_ALERTS -> "priority"
            NotificationChannels.CHANNEL_ARREST_REPORTS -> "arrest"
            NotificationChannels.CHANNEL_TONE_OUTS -> "toneout"
            else -> "all"
        }
        NotificationPoster.updateNotifications(this, topic, title, data["url"].orEmpty())
    }

    override fun onNewToken(token: String) {
        // The token is stored before the sync so that the sync reads this new token.
        FcmTokenManager.storeToken(this, token)
        FcmTokenManager.syncStoredTokenToWordPress(this)
    }
}
