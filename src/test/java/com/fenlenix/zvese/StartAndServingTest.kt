/*
 * Robolectric tests of MainActivity start-up: the launch cover, the first page load, channel
 * creation, the notification permission request, and which copy of the app the start URL is served
 * from. Time is moved forward with the main looper's idleFor, and TestHost.serve returns the
 * response for a URL.
 */
package com.fenlenix.zvese

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAndServingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun startShowsCoverLoadsStartPageAndLiftsCoverOncePageFinished() {
        val activity = TestHost.start().get()
        val cover = activity.findViewById<View>(R.id.launchCover)
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals(MainActivity.START_URL, TestHost.web(activity).lastLoadedUrl)
        val channels = shadowOf(context.getSystemService(NotificationManager::class.java))
            .notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf(Notifications.CHANNEL_ALERTS, Notifications.CHANNEL_LOCATION)))
        // No permission is granted in this class, so start asks for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        TestHost.web(activity).webViewClient.onPageFinished(TestHost.webView(activity), MainActivity.START_URL)
        // The cover is still up 400 ms after onPageFinished but gone by 800 ms, so it lifts within
        // that window after the page finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.VISIBLE, cover.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, cover.visibility)

        // The start URL is answered as text/html with the packaged page.
        val page = TestHost.serve(activity, MainActivity.START_URL)!!
        assertEquals("text/html", page.mimeType)
        assertTrue(TestHost.body(page)!!.contains("<h1>Zvese</h1>"))
    }

    @Test
    fun coverLiftsAtTheLatestAfterTwoAndAHalfSeconds() {
        val activity = TestHost.start().get()
        val cover = activity.findViewById<View>(R.id.launchCover)
        // Even with no page finish the cover lifts: it is visible at 2400 ms and gone by 2800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertEquals(View.VISIBLE, cover.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, cover.visibility)
    }

    @Test
    fun appPathIsServedFromValidBundleElseFromAssets() {
        // A bundle recorded under apkVersion 1 is accepted, and its page replaces the packaged
        // one.
        TestHost.layBundle(apkVersion = 1, versionCode = 45)
        var activity = TestHost.start().get()
        assertEquals("<h1>OTA bundle</h1>", TestHost.body(TestHost.serve(activity, MainActivity.START_URL)))

        // A bundle recorded under another APK version is wiped.
        TestHost.layBundle(apkVersion = 2, versionCode = 45)
        activity = TestHost.start().get()
        assertTrue(TestHost.body(TestHost.serve(activity, MainActivity.START_URL))!!.contains("<h1>Zvese</h1>"))
        // The rejected bundle's directory under files/ota is deleted, not just skipped.
        assertTrue(!File(context.filesDir, "ota/current").exists())
    }
}
