// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: it issues this device's token
// itself and keeps it in the app's private preferences, as no FCM server can be reached here.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    /** This device's registration token, issued on first use and kept until the app's data goes. */
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("firebase_messaging_standin", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}
