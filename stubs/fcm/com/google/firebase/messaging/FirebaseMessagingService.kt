// Stand-in for Firebase's messaging service base class: the FCM stand-in (FirebaseMessaging)
// attaches the app's subclass to the app's context and calls it as the real service would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) = Unit

    open fun onNewToken(token: String) = Unit

    override fun onBind(intent: Intent?): IBinder? = null

    internal fun deliverMessage(context: Context, message: RemoteMessage) {
        attachBaseContext(context.applicationContext)
        // Called on the caller's thread, not Firebase's background thread.
        onMessageReceived(message)
    }

    internal fun deliverToken(context: Context, token: String) {
        attachBaseContext(context.applicationContext)
        onNewToken(token)
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    }
}
