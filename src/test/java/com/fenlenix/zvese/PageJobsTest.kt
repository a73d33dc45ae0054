/*
 * Robolectric tests of what MainActivity does for its page: link routing through the
 * WebViewClient, back handling, the resume notice, geolocation prompts, and the bridge's toast,
 * exit, QR scan, share, image save and print calls. Each test acts through the bridge, the WebView
 * clients or the activity controller, then checks the recorded intents, toasts, scripts and
 * content inserts. PrintSpooler replaces PrintManager.print so that print jobs can be counted.
 */
package com.fenlenix.zvese

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.GeolocationPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    // The user answered the notification prompt before, so no request is pending at start.
    init { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    /**
     * The controller is kept so that a test can drive pause and resume.
     */
    private val controller = TestHost.start()
    private val activity = controller.get()
    private val bridge = TestHost.bridge(activity)

    /**
     * True means the app handled the URL itself and the WebView must not load it.
     */
    private fun navigate(url: String): Boolean = TestHost.web(activity).webViewClient
        .shouldOverrideUrlLoading(TestHost.webView(activity), TestHost.request(url))

    @Test
    fun linksStayInAppOpenOutsideOrAreDropped() {
        // The app's own asset host stays in the WebView.
        assertFalse(navigate("https://appassets.androidplatform.net/app/next.html"))
        for (url in listOf("http://example.org", "tel:123")) {
            assertTrue(navigate(url))
            // http and tel both open outside the app with ACTION_VIEW and the same URI.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        // Script URLs and unknown schemes are swallowed: they count as handled, but nothing is
        // opened.
        for (url in listOf("javascript:alert(1)", "zvese://open")) {
            assertTrue(navigate(url))
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        bridge.openUrlExternally("mailto:a@b.c")
        assertEquals(Uri.parse("mailto:a@b.c"), shadowOf(activity).nextStartedActivity.data)
        // file: URLs are refused by openUrlExternally.
        bridge.openUrlExternally("file:///etc/passwd")
        assertNull(shadowOf(activity).nextStartedActivity)

        // With this set, Robolectric throws ActivityNotFoundException when nothing resolves an
        // intent, so the toast below is the app's answer to that.
        shadowOf(app).checkActivities(true)
        bridge.openUrlExternally("https://example.org")
        assertEquals("No app available to open this link", ShadowToast.getTextOfLatestToast())

        // The exit: scheme finishes the activity instead of navigating.
        assertTrue(navigate("exit:"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAsksThePageAndClosesWhenItHasNoView() {
        activity.onBackPressedDispatcher.onBackPressed()
        // Back evaluates goBackView() on the page, and the page's answer decides what happens
        // next.
        assertTrue(TestHost.web(activity).lastEvaluatedJavascript.contains("goBackView()"))
        TestHost.web(activity).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        // false means the page had no view to go back to, so the activity finishes.
        TestHost.web(activity).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeCallsOnAppResume() {
        controller.pause().resume()
        // Leaving and resuming the activity calls onAppResume() on the page.
        assertTrue(TestHost.lastScript(activity).contains("onAppResume()"))
    }

    @Test
    fun geolocationIsGrantedOrAskedFor() {
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        val chrome = TestHost.web(activity).webChromeClient
        chrome.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", callback)
        // Without the permission, the prompt is held until the system's answer arrives.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertTrue(answers.isEmpty())
        // With both permissions denied, the callback answers false.
        TestHost.answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf(false), answers)

        chrome.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", callback)
        TestHost.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(false, true), answers)
        // Granted now, so the next request is allowed at once.
        chrome.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", callback)
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun toastAndExit() {
        bridge.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        bridge.exitApp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scanQrStartsScannerAndHandsResultToPage() {
        // An empty prompt falls back to the default text checked below.
        bridge.scanQr("")
        var scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PortraitCaptureActivity::class.java.name, scan.intent.component!!.className)
        assertEquals("Scan a Zvese QR code", scan.intent.getStringExtra("PROMPT_MESSAGE"))
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "ZV-42"))
        // The scanned text is handed to the page as a quoted JavaScript string.
        assertTrue(TestHost.lastScript(activity).contains("window.onQrScanResult(\"ZV-42\")"))

        bridge.scanQr("Scan the stop")
        scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("Scan the stop", scan.intent.getStringExtra("PROMPT_MESSAGE"))
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null)
        // A cancelled scan gives the page an empty string.
        assertTrue(TestHost.lastScript(activity).contains("window.onQrScanResult(\"\")"))
    }

    @Test
    fun shareTextOpensTheShareSheet() {
        bridge.shareText("Ride with me")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The one-argument getParcelableExtra is deprecated on newer SDKs.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Ride with me", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun saveImageWritesPngToGallery() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        // The name's space and slash become underscores, so my pic/1.png is stored as
        // my_pic_1.png.
        assertTrue(bridge.saveImage(Base64.encodeToString(png, Base64.DEFAULT), "my pic/1.png"))
        // The gallery's first image in this run has id 1.
        val saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        assertTrue(png.contentEquals(activity.contentResolver.openInputStream(saved)!!.use { it.readBytes() }))
        val values = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertEquals("my_pic_1.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/Zvese", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))

        // Text that does not decode as base64 makes saveImage return false.
        assertFalse(bridge.saveImage("not base64!", "x.png"))
    }

    /**
     * The Config swaps in PrintSpooler for PrintManager, so the call is recorded instead of
     * reaching the print system.
     */
    @Test
    @Config(shadows = [PrintSpooler::class])
    fun printPageStartsAPrintJob() {
        bridge.printPage("Ticket")
        assertEquals(listOf("Ticket"), PrintSpooler.jobs)
    }
}

/** The host's print spooler: takes the jobs the app hands to PrintManager. */
@Implements(PrintManager::class)
class PrintSpooler {
    /**
     * Records the job name and returns no PrintJob.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs += name
        return null
    }

    companion object {
        /**
         * The list is kept on the companion so the test can read the names the shadow collected.
         */
        val jobs = mutableListOf<String>()
    }
}
