package com.fenlenix.zvese

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM messages and token rotations:
 * - token rotated -> re-register with the server
 * - message with a body -> immediate local notification
 */
class ZvesePushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistrar.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The title prefers the notification payload, then data, then a fixed default.
        val title = message.notification?.title
            ?: message.data["title"] ?: "Zvese"
        // A message with no body in either payload shows nothing.
        val body = message.notification?.body
            ?: message.data["body"] ?: return
        Notifications.showAlert(applicationContext, title, body)
    }
}
