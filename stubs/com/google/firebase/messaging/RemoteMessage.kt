// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push's data and notification payloads.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}
