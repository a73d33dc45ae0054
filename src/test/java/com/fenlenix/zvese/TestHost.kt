package com.fenlenix.zvese

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** The run's part as device and page: starts the app, calls the bridge, reads what it did. */
object TestHost {
    /** Starts MainActivity as a fresh process would, OtaManager's process state unset. */
    fun start(): ActivityController<MainActivity> {
        awaitOtaIdle()
        OtaManager::class.java.getDeclaredField("activeDirResolved").apply { isAccessible = true }
            .setBoolean(null, false)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Waits until no OTA check runs and its callback has been delivered. */
    fun awaitOtaIdle() {
        val busy = OtaManager::class.java.getDeclaredField("updateInProgress")
            .apply { isAccessible = true }.get(null) as AtomicBoolean
        waitFor { !busy.get() }
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Lays an OTA bundle in files/ota/current with its install record. */
    fun layBundle(apkVersion: Long, versionCode: Int) {
        val context = RuntimeEnvironment.getApplication()
        val dir = File(context.filesDir, "ota/current").apply { mkdirs() }
        File(dir, "index.html").writeText("<h1>OTA bundle</h1>")
        context.getSharedPreferences("ota_settings", Context.MODE_PRIVATE).edit()
            .putInt("ota_version_code", versionCode)
            .putString("ota_version_name", "1.30.0")
            .putLong("ota_apk_version", apkVersion)
            .commit()
    }

    /** The user answers the app's last permission request: [grants] in the order asked. */
    fun answerPermissions(activity: MainActivity, vararg grants: Int) {
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        asked.filterIndexed { i, _ -> grants[i] == PackageManager.PERMISSION_GRANTED }
            .forEach { shadowOf(activity.application).grantPermissions(it) }
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants)
        )
    }

    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.myWebView)

    fun web(activity: MainActivity): ShadowWebView = shadowOf(webView(activity))

    fun bridge(activity: MainActivity) =
        web(activity).getJavascriptInterface("AndroidInterface") as MainActivity.WebAppInterface

    /** The last script the app evaluated in the page, once the main looper has run. */
    fun lastScript(activity: MainActivity): String {
        shadowOf(Looper.getMainLooper()).idle()
        return web(activity).lastEvaluatedJavascript
    }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** What the app's WebView client serves for [url], as the WebView would ask for it. */
    fun serve(activity: MainActivity, url: String): WebResourceResponse? =
        web(activity).webViewClient.shouldInterceptRequest(webView(activity), request(url))

    fun body(response: WebResourceResponse?): String? = response?.data?.bufferedReader()?.readText()
}
