/*
 * Robolectric tests of live-location sharing, push registration and alerts, and
 * ApiConfig.sanitizeBase, with MockWebServer acting as the API server. Each test drives
 * MainActivity's bridge, lets queued main-looper work run and reads what reached the server.
 * Location fixes are injected through the shadow LocationManager, and the service the app asked to
 * start is built by hand from the recorded intent.
 */
package com.fenlenix.zvese

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Zvese API server is MockWebServer on this machine; the page passes its http base. */
@RunWith(RobolectricTestRunner::class)
class LocationAndPushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server is started at construction so that base holds its real http URL before the
     * activity exists.
     */
    private val server = MockWebServer().apply { start() }
    private val base = server.url("/").toString()

    /**
     * Initialisers run in source order, so this grant happens before TestHost.start below.
     */
    init { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    private val activity = TestHost.start().get()
    private val bridge = TestHost.bridge(activity)

    @After
    fun tearDown() = server.shutdown()

    private fun nextRequest(): RecordedRequest? {
        // Runs queued main-looper work, where location callbacks are delivered, then waits up to 5
        // s; null means nothing was sent in that time.
        shadowOf(Looper.getMainLooper()).idle()
        return server.takeRequest(5, TimeUnit.SECONDS)
    }

    /**
     * A value sent as rotated%2Btoken reads back as rotated+token, while a bare + would read back
     * as a space.
     */
    private fun form(request: RecordedRequest) = request.body.readUtf8().split("&")
        .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** The system starts the service the app asked for; returns its controller. */
    private fun runStartedService() = Robolectric.buildService(
        LocationService::class.java, shadowOf(app).nextStartedService
    ).create().startCommand(0, 1)

    /**
     * The fix's provider must be GPS, the only provider LocationService listens to.
     */
    private fun gpsFix(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    @Test
    fun liveLocationPostsEachFixUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The base is passed with an extra slash, and the path asserted below only matches if
        // trailing slashes are gone before LocationService appends /api/signal/location.
        bridge.startLocationBroadcast("sig-7", "api-tok", "$base/")
        assertTrue(bridge.isBroadcastingLocation())
        val service = runStartedService()
        gpsFix(-17.83, 31.05)
        val post = nextRequest()!!
        assertEquals("POST", post.method)
        assertEquals("/api/signal/location", post.path)
        assertEquals("api-tok", post.getHeader("X-Zvese-Api-Token"))
        assertEquals(mapOf("signal_id" to "sig-7", "lat" to "-17.83", "lng" to "31.05"), form(post))

        bridge.stopLocationBroadcast()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric records the stop but does not run the lifecycle, so the test destroys the
        // service itself, which is what clears the running flag.
        service.destroy()
        assertFalse(bridge.isBroadcastingLocation())
        gpsFix(-17.9, 31.1)
        // The listener was removed in onDestroy, so this fix produces no request within the 5 s
        // wait.
        assertNull(nextRequest())
    }

    @Test
    fun liveLocationAsksForPermissionFirst() {
        bridge.startLocationBroadcast("sig-7", "api-tok", base)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The first answer is for ACCESS_FINE_LOCATION; denying it, even with the second granted,
        // gives the toast and starts no service.
        TestHost.answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        assertEquals("Location permission is needed to show your minibus to passengers", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(bridge.isBroadcastingLocation())

        // A second request with both permissions granted starts the service with this call's id,
        // sig-8.
        bridge.startLocationBroadcast("sig-8", "api-tok", base)
        TestHost.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        runStartedService()
        gpsFix(1.5, 2.5)
        assertEquals("sig-8", form(nextRequest()!!)["signal_id"])
    }

    @Test
    fun pushRegistersUnregistersAndFollowsTokenRotation() {
        assertTrue(bridge.isPushConfigured())
        val token = FirebaseMessaging.getInstance().token.result
        bridge.registerPush("api-tok", base)
        var post = nextRequest()!!
        assertEquals("/api/device/register", post.path)
        assertEquals("api-tok", post.getHeader("X-Zvese-Api-Token"))
        assertEquals(mapOf("token" to token), form(post))

        val service = Robolectric.buildService(ZvesePushService::class.java).create().get()
        service.onNewToken("rotated+token")
        post = nextRequest()!!
        assertEquals("/api/device/register", post.path)
        assertEquals(mapOf("token" to "rotated+token"), form(post))

        bridge.unregisterPush()
        post = nextRequest()!!
        assertEquals("/api/device/unregister", post.path)
        // Unregistering sends the token Firebase reports, not the rotated one posted last.
        assertEquals(mapOf("token" to token), form(post))

        // Nothing is registered any more, so a rotated token is not sent.
        service.onNewToken("another")
        assertNull(nextRequest())
    }

    @Test
    fun pushMessageShowsAlertWithTitleAndBody() {
        val service = Robolectric.buildService(ZvesePushService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A notification payload gives an alert on the alerts channel whose tap opens
        // MainActivity.
        service.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("Bus due", "Route 3 in 2 min")))
        var shown = notifications.allNotifications.last()
        assertEquals(Notifications.CHANNEL_ALERTS, shown.channelId)
        assertEquals("Bus due", shown.extras.getString("android.title"))
        assertEquals("Route 3 in 2 min", shown.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        service.onMessageReceived(RemoteMessage(data = mapOf("title" to "From data", "body" to "b")))
        assertEquals("From data", notifications.allNotifications.last().extras.getString("android.title"))
        // Data payloads are used when there is no notification, and a missing title falls back to
        // Zvese.
        service.onMessageReceived(RemoteMessage(data = mapOf("body" to "only a body")))
        shown = notifications.allNotifications.last()
        assertEquals("Zvese", shown.extras.getString("android.title"))

        val count = notifications.allNotifications.size
        service.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("No body", null)))
        // A message without a body shows nothing, so the count stays the same.
        assertEquals(count, notifications.allNotifications.size)
    }

    @Test
    fun sanitizeBaseKeepsHttpsAndHttpOnlyWhenDebuggable() {
        val ctx: Context = app
        assertEquals("https://api.zvese.test/v1", ApiConfig.sanitizeBase(ctx, "  https://api.zvese.test/v1// "))
        // This passes only because the test application starts with FLAG_DEBUGGABLE set.
        assertEquals("http://127.0.0.1:8080", ApiConfig.sanitizeBase(ctx, "http://127.0.0.1:8080/"))
        // Blank input trims to empty and "not a url" parses with no host, so both fail the host
        // check; ftp fails the scheme check.
        for (bad in listOf(null, "   ", "ftp://x.test", "not a url")) {
            assertEquals(ApiConfig.DEFAULT_BASE, ApiConfig.sanitizeBase(ctx, bad))
        }
        // sanitizeBase reads the flag on every call, so clearing it changes the next result.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertEquals(ApiConfig.DEFAULT_BASE, ApiConfig.sanitizeBase(ctx, "http://127.0.0.1:8080"))
        assertEquals("https://api.zvese.test", ApiConfig.sanitizeBase(ctx, "https://api.zvese.test"))
    }
}
