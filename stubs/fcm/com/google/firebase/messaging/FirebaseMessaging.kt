// Stand-in for Firebase Cloud Messaging, which the registry does not serve. It keeps this
// install's token and topic subscriptions in memory, answers with real Tasks from
// play-services-tasks, and hands a message sent to a topic to the app's messaging service only
// while the install is subscribed to that topic.
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var currentToken: String? = null
    private val topics = linkedSetOf<String>()

    val token: Task<String>
        /**
         * Unlike FCM, a local random UUID, returned in an already completed Task.
         */
        @Synchronized get() = Tasks.forResult(currentToken ?: newTokenValue())

    @Synchronized
    fun subscribeToTopic(topic: String): Task<Void> {
        // Unlike FCM, no server call; completes at once.
        topics.add(topic)
        return Tasks.forResult(null)
    }

    @Synchronized
    fun unsubscribeFromTopic(topic: String): Task<Void> {
        topics.remove(topic)
        return Tasks.forResult(null)
    }

    @Synchronized
    fun subscribedTopics(): Set<String> = topics.toSet()

    /** The sending side: delivers to the app's messaging service if this install has the topic. */
    fun sendToTopic(context: Context, topic: String, data: Map<String, String>): Boolean {
        if (topic !in subscribedTopics()) return false
        messagingService(context)?.deliverMessage(context, RemoteMessage("/topics/$topic", data))
        return true
    }

    /** Issues a fresh token for this install and tells the app's messaging service. */
    fun rotateToken(context: Context): String {
        val value = synchronized(this) { newTokenValue() }
        messagingService(context)?.deliverToken(context, value)
        return value
    }

    private fun newTokenValue(): String = UUID.randomUUID().toString().also { currentToken = it }

    private fun messagingService(context: Context): FirebaseMessagingService? {
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.packageName)
        val name = context.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo?.name
            ?: return null
        return Class.forName(name).getDeclaredConstructor().newInstance() as FirebaseMessagingService
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
