package com.fenlenix.zvese

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.webkit.WebViewAssetLoader

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.io.File

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var myWebView: WebView
    private lateinit var assetLoader: WebViewAssetLoader
    // WebView geolocation permission
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    private var geolocationOrigin: String? = null
    private val REQUEST_LOCATION_PERMISSION = 101
    // Live-location broadcast permission
    private val REQUEST_BROADCAST_PERMISSION = 102
    private var pendingBroadcast: Triple<String, String, String>? = null

    // QR scanner; the result is handed to the web app
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        runJs(
            "if (typeof window.onQrScanResult === 'function') { window.onQrScanResult(" +
                JSONObject.quote(result?.contents ?: "") + "); }"
        )
    }

    // Notification permission (Android 13+).
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onResume() {
        super.onResume()
        // Guard in case the WebView hasn't been set up yet.
        if (!::myWebView.isInitialized) return
        myWebView.onResume()
        // Let the web app know it has come back to the foreground.
        myWebView.evaluateJavascript(
            "if (typeof onAppResume === 'function') { onAppResume(); }",
            null
        )
    }

    override fun onPause() {
        super.onPause()
        if (::myWebView.isInitialized) myWebView.onPause()
    }

    // ---- Launch cover (status-strip bars + spinner) ------------------------------
    private var pageLoaded = false
    private var coverMinElapsed = false
    private var coverGone = false

    /** Height the launch-cover status-strip bars to the device's real status bar (status
     *  bar / camera area / notch), and keep them in sync if that area changes. */
    private fun setupLaunchCover() {
        val strip = findViewById<View>(R.id.statusStrip)
        fun sync() {
            val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
            // getIdentifier returns 0 when the resource is absent; the strip then keeps its layout
            // height until the insets listener supplies one.
            if (resId > 0) strip.updateLayoutParams { height = resources.getDimensionPixelSize(resId) }
        }
        sync()
        // Follow the live insets too, in case they differ from the resource height.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.appRoot)) { _, insets ->
            val h = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
            ).top
            // Resized only when the height actually differs, so repeated inset passes don't
            // request a layout each time. The insets are returned unconsumed so child views still
            // receive them.
            if (h > 0 && strip.layoutParams.height != h) strip.updateLayoutParams { height = h }
            insets
        }

        // Hold the cover until the page is painted, with a guaranteed max so the user
        // is never left staring at the spinner.
        val handler = Handler(Looper.getMainLooper())
        // Both timers run on the main looper, so they never race with onPageFinished over the
        // flags.
        handler.postDelayed({ coverMinElapsed = true; revealApp() }, COVER_MIN_MS)
        handler.postDelayed({ revealApp(force = true) }, COVER_MAX_MS)
    }

    private fun revealApp(force: Boolean = false) {
        if (coverGone) return
        // Without force, the cover lifts only once both the 500 ms minimum has passed and the
        // first page has finished. If the page finishes at 300 ms, it lifts at 500 ms. If it
        // finishes at 1200 ms, it lifts at 1200 ms. If it never finishes, the forced call lifts it
        // at 2500 ms.
        if (!force && (!coverMinElapsed || !pageLoaded)) return
        // Set before the fade starts, so the forced 2500 ms call or a late page finish arriving
        // mid-fade returns early instead of starting a second animation.
        coverGone = true
        val cover = findViewById<View>(R.id.launchCover)
        // Hidden with GONE after the 220 ms fade, so the invisible cover no longer takes touches
        // or layout space.
        cover.animate().alpha(0f).setDuration(220).withEndAction {
            cover.visibility = View.GONE
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars but keep their icons dark so they're visible on
        // the light bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT,
                Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT,
                Color.TRANSPARENT)
        )
        setContentView(R.layout.activity_main)
        setupLaunchCover()

        // Locally shown notifications live on these channels.
        Notifications.ensureChannels(this)

        // Ask for notification permission up front so background push can show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The result is ignored; a refusal only means pushes shown in the background stay
            // hidden.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // OTA-aware loader: serves from OTA directory if available, falls back to APK assets
        assetLoader = WebViewAssetLoader.Builder()
            .setDomain(APP_HOST)
            .addPathHandler("/app/", BundlePathHandler(applicationContext))
            .build()

        myWebView = findViewById(R.id.myWebView)

        // WebView inspection only for debuggable builds.
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // This setting is process-wide and applies to every WebView, not only this one.
        WebView.setWebContentsDebuggingEnabled(isDebuggable)

        // Enable all required settings including geolocation
        myWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // All app content is served from the https://appassets.androidplatform.net/app/
            // virtual host via WebViewAssetLoader, so the WebView has no need to touch the
            // on-device file system or content providers.
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            setGeolocationEnabled(true)
            // Debuggable builds only: allow mixed content.
            if (isDebuggable) mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        // The page reaches these methods through window.AndroidInterface, so renaming this string
        // breaks every call from the web app.
        myWebView.addJavascriptInterface(WebAppInterface(), "AndroidInterface")

        myWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Only the first finished load counts; later reloads, such as after an OTA update,
                // leave the cover state alone.
                if (!pageLoaded) { pageLoaded = true; revealApp() }
            }
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? {
                // Returns null for anything outside the /app/ path on APP_HOST, and the WebView
                // then loads it normally.
                return assetLoader.shouldInterceptRequest(request.url)
            }

            // Links outside the app origin (web pages, mailto:, tel:) open outside the app.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val uri = request.url
                // In-app origin — let the WebView load it.
                if (uri.scheme == "https" && uri.host == APP_HOST) return false
                // App exit
                if (uri.scheme == "exit") { finishAffinity(); return true }
                openExternally(uri)
                return true
            }
        }

        // Answers the page's geolocation prompts.
        myWebView.webChromeClient = MyWebChromeClient()
        myWebView.loadUrl(START_URL)

        // Handle Back Press (Gesture/Button) — navigate the webapp view stack
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                myWebView.evaluateJavascript(
                    "(function(){ if (typeof goBackView === 'function') { goBackView(); return true; } return false; })()"
                ) { result ->
                    if (result != "true") {
                        finish()
                    }
                }
            }
        })

        // Check for OTA updates in the background
        checkOtaInBackground()
    }

    // MARK: - OTA Background Check

    private fun checkOtaInBackground() {
        OtaManager.checkForUpdate(this, force = false) { success, message, updateAvailable ->
            if (success) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                // Guards the reload in case the callback arrives before the WebView is assigned.
                if (updateAvailable && ::myWebView.isInitialized) {
                    // Reload to pick up new OTA bundle
                    myWebView.loadUrl(START_URL)
                }
            }
        }
    }

    // Safely evaluates a script from the JavaScript bridge on the main thread.
    private fun runJs(script: String) {
        if (::myWebView.isInitialized) {
            // Bridge methods run off the main thread and evaluateJavascript must run on it, so the
            // call is posted to the view.
            myWebView.post { myWebView.evaluateJavascript(script, null) }
        }
    }

    // Open a URL outside the WebView. Links INTO the app origin never leave the
    // WebView (shouldOverrideUrlLoading returns false for them). Limited to an allowlist
    // of launch schemes, never arbitrary intents.
    private fun openExternally(uri: Uri) {
        // Lowercased so "HTTPS" still matches the set; a URI with no scheme, such as a relative
        // link, is dropped silently.
        val scheme = uri.scheme?.lowercase() ?: return
        if (scheme !in EXTERNAL_SCHEMES) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No app available to open this link", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_BROADCAST_PERMISSION) {
            // Cleared before the result is acted on, so a stale request is never replayed by a
            // later permission result.
            val pending = pendingBroadcast
            pendingBroadcast = null
            // Index 0 is ACCESS_FINE_LOCATION, the first permission requested, so granting only
            // coarse location counts as a refusal. An empty array means the request was
            // interrupted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && pending != null) {
                LocationService.start(this, pending.first, pending.second, pending.third)
            } else {
                Toast.makeText(
                    this,
                    "Location permission is needed to show your minibus to passengers",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            // retain=false keeps the WebView from remembering the answer, so the next page request
            // asks again.
            geolocationCallback?.invoke(geolocationOrigin, granted, false)
            geolocationCallback = null
            geolocationOrigin = null
        }
    }

    // region Google sign-in (native Credential Manager)
    //
    // Uses the OS account picker and returns an ID token to the web app.
    private fun startGoogleSignIn() {
        val serverClientId = getString(R.string.default_web_client_id)
        // With a blank client id, the page is told sign-in failed and Credential Manager is never
        // called.
        if (serverClientId.isBlank()) {
            reportGoogleSignIn(false, "", "Google sign-in is not set up yet.")
            return
        }

        val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()

        val credentialManager = CredentialManager.create(this)
        credentialManager.getCredentialAsync(
            this,
            request,
            CancellationSignal(),
            ContextCompat.getMainExecutor(this),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential
                    if (credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                        try {
                            // createFrom throws if the credential data is malformed, which is
                            // reported as an unreadable account.
                            val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                            reportGoogleSignIn(true, idToken, "")
                        } catch (e: Exception) {
                            reportGoogleSignIn(false, "", "Could not read the Google account.")
                        }
                    } else {
                        reportGoogleSignIn(false, "", "Unsupported sign-in response.")
                    }
                }

                override fun onError(e: GetCredentialException) {
                    // Some exceptions carry no message, so cancellation wording is the fallback.
                    reportGoogleSignIn(false, "", e.message ?: "Google sign-in was cancelled.")
                }
            }
        )
    }

    private fun reportGoogleSignIn(success: Boolean, idToken: String, message: String) {
        // JSONObject.quote emits an escaped, double-quoted literal, so a token or message
        // containing quotes or newlines cannot break out of the script; success is inserted as a
        // bare true or false.
        runJs(
            "if (typeof window.onGoogleSignInResult === 'function') { " +
                "window.onGoogleSignInResult(" +
                success + ", " +
                JSONObject.quote(idToken) + ", " +
                JSONObject.quote(message) +
                "); }"
        )
    }
    // endregion

    // Serves assets from the active OTA bundle directory if one exists,
    // otherwise falls back to the bundled APK assets.
    private class BundlePathHandler(
        private val context: Context
    ) : WebViewAssetLoader.PathHandler {

        private var otaHandler: WebViewAssetLoader.InternalStoragePathHandler? = null
        private var otaHandlerDir: File? = null
        private val assetsHandler = WebViewAssetLoader.AssetsPathHandler(context)

        override fun handle(path: String): WebResourceResponse? {
            // The active bundle directory is looked up on every request, so an OTA install or
            // reset takes effect at the next page load without rebuilding assetLoader.
            val bundleDir = OtaManager.activeBundleDir(context)
            if (bundleDir == null) {
                // No OTA bundle — serve from APK assets
                return assetsHandler.handle(path)
            }
            // The WebView calls this from its own background threads, so the directory and handler
            // are read and swapped under one lock and can never belong to different bundles.
            val handler = synchronized(this) {
                // The handler is rebuilt only when the active directory changes, as judged by File
                // equality on the path; otherwise the cached one serves every request.
                if (otaHandlerDir != bundleDir || otaHandler == null) {
                    otaHandler = WebViewAssetLoader.InternalStoragePathHandler(
                        context, bundleDir
                    )
                    otaHandlerDir = bundleDir
                }
                otaHandler!!
            }
            return handler.handle(path)
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {

        // SYSTEM PERMISSION: Triggered when the device needs to ask "Allow Location?"
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            if (ActivityCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Not granted yet: store the callback and ask the system. The prompt is
                // answered in onRequestPermissionsResult once the user decides.
                geolocationCallback = callback
                geolocationOrigin = origin
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    REQUEST_LOCATION_PERMISSION
                )
            } else {
                // Already granted — let the webapp ask for location directly.
                callback?.invoke(origin, true, false)
            }
        }
    }

    inner class WebAppInterface {

        @JavascriptInterface
        fun openUrlExternally(url: String) {
            // Uri.parse does not validate, so every URL from the page still passes the scheme
            // allowlist in openExternally.
            runOnUiThread { openExternally(Uri.parse(url)) }
        }

        // region Device capabilities: toast, exit, QR scan, live-location, push.

        @JavascriptInterface
        fun showToast(message: String) {
            runOnUiThread {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun exitApp() {
            runOnUiThread { finishAffinity() }
        }

        @JavascriptInterface
        fun scanQr(prompt: String) {
            runOnUiThread {
                val options = ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(prompt.ifBlank { "Scan a Zvese QR code" })
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
                    .setCaptureActivity(PortraitCaptureActivity::class.java)
                scanLauncher.launch(options)
            }
        }

        @JavascriptInterface
        fun startLocationBroadcast(signalId: String, apiToken: String, baseUrl: String) {
            runOnUiThread {
                // Normalise the base URL.
                val base = ApiConfig.sanitizeBase(this@MainActivity, baseUrl)
                val fine = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (fine) {
                    LocationService.start(this@MainActivity, signalId, apiToken, base)
                } else {
                    // Only one deferred start is kept; a second call before the user answers
                    // replaces the first.
                    pendingBroadcast = Triple(signalId, apiToken, base)
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        REQUEST_BROADCAST_PERMISSION
                    )
                }
            }
        }

        @JavascriptInterface
        fun stopLocationBroadcast() {
            runOnUiThread { LocationService.stop(this@MainActivity) }
        }

        @JavascriptInterface
        fun isBroadcastingLocation(): Boolean = LocationService.running

        @JavascriptInterface
        fun registerPush(apiToken: String, baseUrl: String) {
            PushRegistrar.register(this@MainActivity, apiToken, baseUrl)
        }

        @JavascriptInterface
        fun unregisterPush() {
            PushRegistrar.unregister(this@MainActivity)
        }

        @JavascriptInterface
        fun isPushConfigured(): Boolean = PushRegistrar.isConfigured(this@MainActivity)
        // endregion

        // region Google sign-in.

        @JavascriptInterface
        fun isGoogleSignInConfigured(): Boolean {
            // This is the same blank check startGoogleSignIn makes, so a true result here means
            // sign-in will at least reach Credential Manager.
            return getString(R.string.default_web_client_id).isNotBlank()
        }

        @JavascriptInterface
        fun googleSignIn() {
            runOnUiThread { startGoogleSignIn() }
        }
        // endregion

        // region Sharing, gallery saves, and printing.

        @JavascriptInterface
        fun shareText(text: String) {
            runOnUiThread {
                val sendIntent = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                startActivity(
                    Intent.createChooser(sendIntent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }

        /** Save a base64-encoded PNG into the user's gallery. Returns whether it worked.
         *  Below Android 10: public Pictures/Zvese directory (needs WRITE_EXTERNAL_STORAGE,
         *  requested if missing) plus a MediaScanner pass; 10+: MediaStore. */
        @JavascriptInterface
        fun saveImage(base64: String, fileName: String): Boolean {
            // Runs synchronously on the bridge thread so the page gets the Boolean back directly.
            return try {
                // Malformed base64 throws IllegalArgumentException, which the catch below turns
                // into false.
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // Every character outside letters, digits, dot, underscore and hyphen becomes "_",
                // so "my pic/1.png" is saved as "my_pic_1.png" and no path separator survives.
                val safeName = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            77
                        )
                        // Returns false at once while the permission dialog is shown; the page has
                        // to call again after the user grants it.
                        return false
                    }
                    val dir = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "Zvese"
                    )
                    dir.mkdirs()
                    val file = File(dir, safeName)
                    file.writeBytes(bytes)
                    MediaScannerConnection.scanFile(
                        this@MainActivity, arrayOf(file.absolutePath), arrayOf("image/png"), null
                    )
                    true
                } else {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Zvese")
                    }
                    val uri = contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                    ) ?: return false
                    // A null stream leaves the image unwritten and reports false.
                    contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
                    true
                }
            } catch (e: Exception) {
                false
            }
        }

        /** Print the WebView's current page. */
        @JavascriptInterface
        fun printPage(title: String) {
            runOnUiThread {
                val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                val adapter = myWebView.createPrintDocumentAdapter(title)
                printManager.print(title, adapter, PrintAttributes.Builder().build())
            }
        }
        // endregion

        // region OTA updates.

        @JavascriptInterface
        fun checkForOtaUpdate(force: Boolean) {
            runOnUiThread {
                Toast.makeText(
                    this@MainActivity, "Checking for updates...",
                    Toast.LENGTH_SHORT
                ).show()
            }
            OtaManager.checkForUpdate(this@MainActivity, force) { success, message, updateAvailable ->
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                myWebView.evaluateJavascript(
                    "if (typeof window.onOtaStatusResult === 'function') { " +
                        "window.onOtaStatusResult(" + success + ", " + JSONObject.quote(message) + ", " + updateAvailable +
                        "); }", null
                )
                // The page is reloaded only when a check succeeds and finds an update, so a failed
                // check leaves the current page running.
                if (success && updateAvailable) {
                    myWebView.loadUrl(START_URL)
                }
            }
        }

        @JavascriptInterface
        fun getOtaInfo(): String {
            // Bridge methods can return only primitives and strings, so the info is passed as JSON
            // text.
            return JSONObject().apply {
                put("versionCode", OtaManager.getCurrentVersionCode(this@MainActivity))
                put("versionName", OtaManager.getCurrentVersionName(this@MainActivity))
                put("serverUrl", OtaManager.SERVER_URL)
                put("isOtaActive", OtaManager.isOtaActive(this@MainActivity))
                put("startUrl", START_URL)
            }.toString()
        }

        @JavascriptInterface
        fun resetOta() {
            // The reset runs on the bridge thread; only the toast and the reload move to the UI
            // thread.
            val success = OtaManager.resetToBundled(this@MainActivity)
            runOnUiThread {
                if (success) {
                    Toast.makeText(this@MainActivity, "Reset to bundled app version", Toast.LENGTH_SHORT).show()
                    myWebView.loadUrl(START_URL)
                } else {
                    Toast.makeText(this@MainActivity, "Failed to reset OTA", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun reloadApp() {
            runOnUiThread { myWebView.loadUrl(START_URL) }
        }
        // endregion
    }

    companion object {
        // Everything is served from the bundle at the https:// asset origin rather than
        // a file:// URL, so the same-origin policy applies and the page cannot read
        // arbitrary local files.
        const val APP_HOST = "appassets.androidplatform.net"
        /**
         * The /app/ prefix must match the path registered with BundlePathHandler, or the start
         * page will not be served from the bundle.
         */
        const val START_URL = "https://$APP_HOST/app/index.html"

        // Schemes this app will hand to the system for links it refuses to load itself.
        // Anything else (custom app schemes, intent:, javascript:, data:) is dropped.
        private val EXTERNAL_SCHEMES = setOf("https", "http", "tel", "mailto", "sms")

        // Launch cover bounds: the MIN rides out render flicker, the MAX guarantees the
        // app is never hidden behind it.
        private const val COVER_MIN_MS = 500L
        private const val COVER_MAX_MS = 2500L
    }
}
