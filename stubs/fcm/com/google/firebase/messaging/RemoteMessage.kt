// Stand-in for Firebase's RemoteMessage: the sender ("/topics/NAME" for a topic) and the data.
package com.google.firebase.messaging

/**
 * Unlike Firebase's, built without a Bundle.
 */
class RemoteMessage(val from: String?, val data: Map<String, String>)
