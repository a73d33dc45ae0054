/*
 * Tests the OTA check through the bridge. serve must run before a check for MockWebServer to
 * answer over HTTPS, and check returns the argument list of the page's onOtaStatusResult call. The
 * tests cover the status for an unreachable server and for unsigned or badly signed manifests, the
 * check made at start, the refusal of a second concurrent check, and the info, reset and reload
 * bridge calls.
 */
package com.fenlenix.zvese

import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The OTA server is MockWebServer on 127.0.0.1:443 over HTTPS, as updates.example. */
@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun serve(respond: (RecordedRequest) -> MockResponse) {
        // The certificate names updates.example, and the default HttpsURLConnection socket factory
        // is set to accept it, so HTTPS requests in this JVM complete the handshake.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory()
        )
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        // Every request goes to respond, so a test can pick the reply per path or block inside it.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = respond(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    private fun manifest(signature: String) = JSONObject()
        .put("versionCode", 45).put("version", "1.30.0").put("bundleUrl", "/bundle.zip")
        .put("sha256", "ab".repeat(32)).put("signature", signature).toString()

    /** The page's checkForOtaUpdate and the status it gets back. */
    private fun check(activity: MainActivity): String {
        // Replaces the last evaluated script with an empty one so the wait below cannot match a
        // status left by an earlier check.
        TestHost.webView(activity).evaluateJavascript("", null)
        TestHost.bridge(activity).checkForOtaUpdate(false)
        assertEquals("Checking for updates...", ShadowToast.getTextOfLatestToast())
        TestHost.waitFor { TestHost.lastScript(activity).contains("onOtaStatusResult(") }
        return TestHost.lastScript(activity).substringAfter("window.onOtaStatusResult(").substringBefore(");")
    }

    private fun startedApp(): MainActivity =
        TestHost.start().get().also { TestHost.awaitOtaIdle() }

    @Test
    fun checkReportsUnreachableUnsignedAndBadlySignedManifests() {
        val activity = startedApp()
        // No server has been started yet, so the check cannot connect.
        assertEquals("false, \"Could not reach the update server\", false", check(activity))
        assertEquals("Could not reach the update server", ShadowToast.getTextOfLatestToast())

        var body = manifest(signature = "")
        // The lambda reads body when each request arrives, so reassigning body later changes the
        // reply without restarting the server.
        serve { if (it.path == "/assets/ota/manifest.json") MockResponse().setBody(body) else MockResponse().setResponseCode(404) }
        assertEquals("false, \"Update manifest is not signed; ignoring it\", false", check(activity))
        // /api/ota/manifest is tried first and, after its 404, /assets/ota/manifest.json.
        assertEquals("/api/ota/manifest", server.takeRequest().path)
        assertEquals("/assets/ota/manifest.json", server.takeRequest().path)

        body = manifest(signature = "MEUCIQDtest")
        // A non-empty signature that does not verify is reported separately from a missing one.
        assertEquals("false, \"Update manifest signature is invalid; ignoring it\", false", check(activity))
        assertFalse(OtaManager.isOtaActive(activity))
    }

    @Test
    fun startChecksInTheBackground() {
        serve { MockResponse().setResponseCode(404) }
        startedApp()
        assertEquals("/api/ota/manifest", server.takeRequest().path)
        assertEquals("/assets/ota/manifest.json", server.takeRequest().path)
    }

    @Test
    fun secondCheckWhileOneRunsIsRefused() {
        val activity = startedApp()
        val release = CountDownLatch(1)
        // The dispatcher blocks on the latch, holding the first check open while the second one
        // starts.
        serve { release.await(); MockResponse().setResponseCode(404) }
        TestHost.bridge(activity).checkForOtaUpdate(false)
        assertEquals("false, \"An update check is already in progress\", false", check(activity))
        // Releases the blocked server thread so that tearDown's shutdown is not left waiting on
        // it.
        release.countDown()
    }

    @Test
    fun infoResetAndReload() {
        var activity = startedApp()
        var info = JSONObject(TestHost.bridge(activity).getOtaInfo())
        assertEquals(OtaManager.BUNDLED_VERSION_CODE, info.getInt("versionCode"))
        assertEquals(OtaManager.BUNDLED_VERSION_NAME, info.getString("versionName"))
        assertEquals(OtaManager.SERVER_URL, info.getString("serverUrl"))
        assertFalse(info.getBoolean("isOtaActive"))
        assertEquals(MainActivity.START_URL, info.getString("startUrl"))

        // apkVersion 1 matches this APK; StartAndServingTest shows that a bundle recorded under
        // apkVersion 2 is wiped.
        TestHost.layBundle(apkVersion = 1, versionCode = 45)
        activity = startedApp()
        info = JSONObject(TestHost.bridge(activity).getOtaInfo())
        assertEquals(45, info.getInt("versionCode"))
        assertEquals("1.30.0", info.getString("versionName"))
        assertTrue(info.getBoolean("isOtaActive"))

        // Loading about:blank first makes the lastLoadedUrl checks prove that reset and reload
        // load START_URL again.
        TestHost.webView(activity).loadUrl("about:blank")
        TestHost.bridge(activity).resetOta()
        assertEquals("Reset to bundled app version", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity.START_URL, TestHost.web(activity).lastLoadedUrl)
        // After a reset the start URL serves the packaged page, not the bundle's.
        assertTrue(TestHost.body(TestHost.serve(activity, MainActivity.START_URL))!!.contains("<h1>Zvese</h1>"))

        TestHost.webView(activity).loadUrl("about:blank")
        TestHost.bridge(activity).reloadApp()
        assertEquals(MainActivity.START_URL, TestHost.web(activity).lastLoadedUrl)
    }
}
