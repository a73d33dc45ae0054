/*
 * Shares the device's live location while a signal is broadcast. start sets the running flag and
 * launches the service with a signal id, an API token and a base URL as extras. onStartCommand
 * then shows the foreground notice, stores the extras and subscribes to GPS fixes on the main
 * looper. Each fix becomes a form POST on its own thread until onDestroy unsubscribes and clears
 * the flag.
 */
package com.fenlenix.zvese

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Foreground service that shares the driver's live location: every fix from the framework
 * LocationManager is posted to {base}/api/signal/location for the signal being broadcast.
 */
class LocationService : Service(), LocationListener {
    private var signalId = ""
    private var apiToken = ""
    private var base = ApiConfig.DEFAULT_BASE

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This is called first because a service launched with startForegroundService must enter
        // the foreground soon after it starts.
        ServiceCompat.startForeground(
            this, Notifications.LOCATION_NOTICE_ID, Notifications.locationNotice(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
        // A missing extra gives an empty id or token and the default base.
        signalId = intent?.getStringExtra(EXTRA_SIGNAL_ID) ?: ""
        apiToken = intent?.getStringExtra(EXTRA_API_TOKEN) ?: ""
        base = intent?.getStringExtra(EXTRA_BASE) ?: ApiConfig.DEFAULT_BASE
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Asks for a GPS fix every 5 s with no minimum distance, so a parked vehicle still
        // reports.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, this, Looper.getMainLooper()
        )
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // Only the id is URL-encoded; the coordinates are Double.toString output, for example
        // signal_id=sig-7&lat=-17.83&lng=31.05.
        val body = "signal_id=" + URLEncoder.encode(signalId, "UTF-8") +
            "&lat=" + location.latitude + "&lng=" + location.longitude
        val token = apiToken
        // The path is appended as is, so base must have no trailing slash, which is how
        // ApiConfig.sanitizeBase returns it.
        val url = "$base/api/signal/location"
        // One thread is started per fix, so posts are not ordered against each other.
        thread(name = "location-post") {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                    setRequestProperty("X-Zvese-Api-Token", token)
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                Log.i(TAG, "location -> HTTP ${conn.responseCode}")
                conn.disconnect()
            } catch (e: Exception) {
                // A failed post is only logged, and that fix is lost.
                Log.w(TAG, "location post failed", e)
            }
        }
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        running = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LocationService"
        private const val EXTRA_SIGNAL_ID = "signal_id"
        private const val EXTRA_API_TOKEN = "api_token"
        private const val EXTRA_BASE = "base"
        private const val UPDATE_INTERVAL_MS = 5_000L

        /** True from start until the service is destroyed. */
        @Volatile
        var running = false
            private set

        /**
         * The flag turns true at this call, before the system has run onStartCommand.
         */
        fun start(context: Context, signalId: String, apiToken: String, base: String) {
            running = true
            ContextCompat.startForegroundService(
                context,
                Intent(context, LocationService::class.java)
                    .putExtra(EXTRA_SIGNAL_ID, signalId)
                    .putExtra(EXTRA_API_TOKEN, apiToken)
                    .putExtra(EXTRA_BASE, base)
            )
        }

        /**
         * running stays true until the resulting onDestroy clears it.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, LocationService::class.java))
        }
    }
}
