/*
 * Creates the app's two notification channels and builds its notifications: alerts, each posted
 * under a fresh id, and the ongoing notice that LocationService passes to startForeground under
 * LOCATION_NOTICE_ID. Both kinds tap through the same PendingIntent to MainActivity. showAlert
 * creates the channels itself before posting, so it does not depend on another caller having done
 * so.
 */
package com.fenlenix.zvese

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.atomic.AtomicInteger

/** The app's notification channels and the notifications it shows itself. */
object Notifications {
    const val CHANNEL_ALERTS = "alerts"
    const val CHANNEL_LOCATION = "location"
    const val LOCATION_NOTICE_ID = 1

    // Alerts take ids above the location notice, so a push never replaces it.
    private val nextAlertId = AtomicInteger(LOCATION_NOTICE_ID + 1)

    /**
     * Re-creating an existing channel leaves its importance unchanged, so calling this often is
     * fine, but importance edits here do not reach channels already created.
     */
    fun ensureChannels(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ALERTS, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Alerts").build()
        )
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_LOCATION, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Live location").build()
        )
    }

    /** Posts an alert that opens the app when tapped. */
    fun showAlert(context: Context, title: String, body: String) {
        ensureChannels(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_stat_zvese)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
        // getAndIncrement hands out 2, 3, 4 and so on, atomically across threads, so alerts stack
        // instead of replacing one another.
        NotificationManagerCompat.from(context).notify(nextAlertId.getAndIncrement(), notification)
    }

    /** The ongoing notice LocationService shows while it shares the location. */
    fun locationNotice(context: Context): Notification =
        NotificationCompat.Builder(context, CHANNEL_LOCATION)
            .setSmallIcon(R.drawable.ic_stat_zvese)
            .setContentTitle("Sharing your live location")
            .setContentText("Passengers can see where your minibus is.")
            .setOngoing(true)
            .setContentIntent(openApp(context))
            .build()

    /**
     * Request code 0 and the same intent each time yield one shared PendingIntent. Android 12 and
     * later require a mutability flag, and SINGLE_TOP reuses a MainActivity already on top.
     */
    private fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context, 0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
