/*
 * Sends this device's Firebase messaging token to the server by HTTP POST, authorized by an API
 * token, and keeps that API token and the base URL in private preferences so later token rotations
 * can re-register on their own. register saves the pair first, then fetches the current token only
 * when a Firebase app exists. onNewToken reads the saved pair and posts at once, while unregister
 * clears it before posting to the unregister path. Each post runs on its own thread and only logs
 * the outcome.
 */
package com.fenlenix.zvese

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Registers this device's FCM token with the server.
 *
 * No-ops gracefully when this build has no Firebase app configured.
 */
object PushRegistrar {
    private const val TAG = "PushRegistrar"
    private const val PREFS = "push_registration"

    /** True when Firebase is configured in this build. */
    fun isConfigured(context: Context): Boolean {
        return FirebaseApp.getApps(context).isNotEmpty()
    }

    /** Register the current FCM token with [requestedBase] for [apiToken]. */
    fun register(context: Context, apiToken: String, requestedBase: String?) {
        val ctx = context.applicationContext
        val safeBase = ApiConfig.sanitizeBase(ctx, requestedBase)
        // Remember who we registered for, so token rotations can re-register.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("api_token", apiToken)
            .putString("base", safeBase)
            .apply()
        // Preferences are already written at this point, so the registration is remembered even
        // when push is disabled.
        if (!isConfigured(ctx)) {
            Log.i(TAG, "Firebase is not configured; push disabled")
            return
        }
        FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
            postToken(safeBase, apiToken, "/api/device/register", fcmToken)
        }
    }

    /** Called from the service when FCM rotates the token. */
    fun onNewToken(context: Context, token: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no saved API token, as before any register or after unregister, a rotated token is
        // dropped.
        val apiToken = prefs.getString("api_token", null) ?: return
        val base = prefs.getString("base", ApiConfig.DEFAULT_BASE)
            ?: ApiConfig.DEFAULT_BASE
        postToken(base, apiToken, "/api/device/register", token)
    }

    /** Tell the server to drop this device's token and forget the registration. */
    fun unregister(context: Context) {
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val apiToken = prefs.getString("api_token", null)
        val base = prefs.getString("base", ApiConfig.DEFAULT_BASE)
            ?: ApiConfig.DEFAULT_BASE
        // Clearing comes before the post so later rotations stop re-registering; the values read
        // above still serve this final post.
        prefs.edit().clear().apply()
        if (apiToken != null && isConfigured(ctx)) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
                postToken(base, apiToken, "/api/device/unregister", fcmToken)
            }
        }
    }

    private fun postToken(base: String, apiToken: String, path: String, fcmToken: String) {
        // Failures are caught and logged on this thread and never retried.
        thread(name = "push-register") {
            try {
                val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                    setRequestProperty("X-Zvese-Api-Token", apiToken)
                    setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded"
                    )
                }
                // The token is URL-encoded for the form body, so a ':' in it is sent as %3A.
                val body = "token=" + URLEncoder.encode(fcmToken, "UTF-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode waits for the reply, and a non-success code is only logged.
                val code = conn.responseCode
                Log.i(TAG, "$path -> HTTP $code")
                conn.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "$path failed", e)
            }
        }
    }
}
