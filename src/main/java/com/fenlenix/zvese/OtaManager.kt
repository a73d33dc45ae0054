package com.fenlenix.zvese

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Holds process-wide state: the cached active bundle directory and the in-progress flag are shared
 * by every caller.
 */
object OtaManager {

    private const val TAG = "OtaManager"
    private const val PREFS_NAME = "ota_settings"
    private const val KEY_VERSION_CODE = "ota_version_code"
    private const val KEY_VERSION_NAME = "ota_version_name"

    /**
     * The APK version the active bundle was installed under; a bundle
     * installed under a different APK version is discarded when the
     * active bundle is resolved.
     */
    private const val KEY_APK_VERSION = "ota_apk_version"

    /** Server URL for update checks and downloads. */
    const val SERVER_URL = "https://updates.example"

    /** Version of the bundle shipped in the APK. */
    const val BUNDLED_VERSION_CODE = 44
    const val BUNDLED_VERSION_NAME = "1.29.0+"

    /**
     * P-256 public key (X.509 SPKI, base64) used to verify release signatures
     * over the update manifest.
     */
    private const val OTA_PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAERDwezfzRfa0pKsmti8VZL8N0Vsri8Zer7OOCq+ttVMmEf/jVOcCdLIeNumUPEo9sSbdsEs+1uJMyxZSM5k9LUg=="

    /** Hard cap on bundle download size. */
    private const val MAX_BUNDLE_BYTES = 60L * 1024 * 1024

    /** Hard cap on manifest response size. */
    private const val MAX_MANIFEST_BYTES = 65536

    /** Only one update check/install may run at a time. */
    private val updateInProgress = AtomicBoolean(false)

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun apkVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )

    /** The OTA bundle is stored in the app's internal files directory. */
    fun getOtaDirectory(context: Context): File = File(context.filesDir, "ota/current")

    /**
     * Cached once per process: the bundle directory containing index.html,
     * or null when the bundled one should be used.
     */
    @Volatile
    private var activeDirCache: File? = null

    @Volatile
    private var activeDirResolved = false

    /**
     * The first call resolves and caches the directory. Later calls return the cache until an
     * install clears the flag or a reset sets it.
     */
    fun activeBundleDir(context: Context): File? {
        if (activeDirResolved) {
            return activeDirCache
        }
        val resolved = resolveActiveBundleDir(context)
        // The cache is written before the flag. A thread that sees the volatile flag as true
        // therefore also sees the cached value.
        activeDirCache = resolved
        activeDirResolved = true
        return resolved
    }

    private fun resolveActiveBundleDir(context: Context): File? {
        val activeDir = getOtaDirectory(context)
        // A missing or zero-length index.html counts as no bundle, and in that case the prefs are
        // left untouched.
        if (!File(activeDir, "index.html").let { it.exists() && it.length() > 0 }) {
            return null
        }
        val prefs = getPrefs(context)
        val installedApk = prefs.getLong(KEY_APK_VERSION, -1L)
        val installedVersion = prefs.getInt(KEY_VERSION_CODE, 0)
        // A missing KEY_APK_VERSION reads as -1, and a missing version code reads as 0. With 0,
        // the check against BUNDLED_VERSION_CODE (44) fails and the bundle is wiped.
        val valid = installedApk == apkVersionCode(context) &&
            installedVersion > BUNDLED_VERSION_CODE

        // A bundle installed under another APK version, or not newer than the
        // bundled one, is wiped.
        if (valid) {
            return activeDir
        }

        Log.i(TAG, "Discarding OTA bundle v$installedVersion installed under APK $installedApk")
        resetToBundled(context)
        return null
    }

    /** Whether the active bundle is the server-downloaded one. */
    fun isOtaActive(context: Context): Boolean = activeBundleDir(context) != null

    /** Get the currently installed OTA version code (or the bundled version as fallback). */
    fun getCurrentVersionCode(context: Context): Int {
        return if (isOtaActive(context))
            getPrefs(context).getInt(KEY_VERSION_CODE, BUNDLED_VERSION_CODE)
        else BUNDLED_VERSION_CODE
    }

    /** Get the currently installed OTA version name (or the bundled version as fallback). */
    fun getCurrentVersionName(context: Context): String {
        return if (isOtaActive(context))
            getPrefs(context).getString(KEY_VERSION_NAME, BUNDLED_VERSION_NAME) ?: BUNDLED_VERSION_NAME
        else BUNDLED_VERSION_NAME
    }

    /**
     * Check for an update, download the bundle if a newer one exists, verify
     * integrity and signature, and install it.
     *
     * The manifest is fetched from SERVER_URL. Installation requires a valid
     * release signature over versionCode+version+sha256 (see OTA_PUBLIC_KEY).
     * The work runs on a background thread; the callback is always invoked on
     * the main thread, and its last flag is true when a new bundle was installed.
     */
    fun checkForUpdate(context: Context, force: Boolean = false, callback: (Boolean, String, Boolean) -> Unit) {
        val appContext = context.applicationContext
        val mainHandler = Handler(Looper.getMainLooper())

        // Only the caller that flips the flag from false to true runs. The finally block in the
        // worker thread clears it again.
        if (!updateInProgress.compareAndSet(false, true)) {
            mainHandler.post { callback(false, "An update check is already in progress", false) }
            return
        }

        Thread {
            try {
                // return@Thread still runs the finally block, so the flag is released on this path
                // too.
                val manifest = fetchManifest()
                    ?: return@Thread postResult(mainHandler, callback, false,
                        "Could not reach the update server", false)
                val (success, message, restart) = installFromManifest(appContext, manifest, force)
                postResult(mainHandler, callback, success, message, restart)
            } catch (e: Exception) {
                Log.e(TAG, "OTA update failed", e)
                postResult(mainHandler, callback, false, "OTA update failed: ${e.localizedMessage}", false)
            } finally {
                updateInProgress.set(false)
            }
        }.start()
    }

    private fun postResult(handler: Handler, callback: (Boolean, String, Boolean) -> Unit,
                           success: Boolean, message: String, restart: Boolean) {
        handler.post { callback(success, message, restart) }
    }

    /** Manifest locations on the server, tried in order. */
    private val MANIFEST_PATHS = listOf(
        "/api/ota/manifest",
        "/assets/ota/manifest.json",
    )

    /**
     * Fetch and parse the update manifest from the server. Redirects are not
     * followed.
     */
    private fun fetchManifest(): JSONObject? {
        for (path in MANIFEST_PATHS) {
            val json = try {
                val connection = (URL("$SERVER_URL$path").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    // A 3xx response is not followed. It is not 200, so the next path is tried.
                    instanceFollowRedirects = false
                }
                try {
                    if (connection.responseCode == 200) {
                        val bytes = connection.inputStream.use { readLimited(it, MAX_MANIFEST_BYTES.toLong()) }
                        // A malformed body throws here and is caught below, which also falls
                        // through to the next path.
                        JSONObject(bytes.toString(Charsets.UTF_8))
                    } else null
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Manifest fetch failed for $path", e)
                null
            }
            if (json != null) return json
        }
        return null
    }

    /** @return Triple(updated, message, installed) */
    private fun installFromManifest(context: Context, manifest: JSONObject,
                                    force: Boolean): Triple<Boolean, String, Boolean> {
        val latestCode = manifest.optInt("versionCode", 0)
        val latestName = manifest.optString("version", "")
        // Lowercased because download() returns lowercase hex, and the two are compared with plain
        // string equality.
        val sha256 = manifest.optString("sha256", "").lowercase()
        val signature = manifest.optString("signature", "")
        val bundleUrl = manifest.optString("bundleUrl", "")

        // An empty string stands for an absent field. Any of the three missing rejects the
        // manifest.
        if (bundleUrl.isEmpty() || sha256.isEmpty() || signature.isEmpty()) {
            return Triple(false, "Update manifest is not signed; ignoring it", false)
        }
        // The signature is checked before anything else is trusted.
        if (!verifyManifestSignature(latestCode, latestName, sha256, signature)) {
            return Triple(false, "Update manifest signature is invalid; ignoring it", false)
        }

        val currentCode = getCurrentVersionCode(context)
        // Nothing at or below 44 is ever installed, even with force. With current 50, a manifest
        // of 47 installs only when force is set.
        if (latestCode <= BUNDLED_VERSION_CODE || (latestCode <= currentCode && !force)) {
            return Triple(false, "App is up to date (v${getCurrentVersionName(context)})", false)
        }

        // A relative bundleUrl is resolved against the server; an absolute one
        // must be HTTPS.
        val resolvedUrl = when {
            bundleUrl.startsWith("https://") -> bundleUrl
            bundleUrl.startsWith("http://") ->
                return Triple(false, "Refusing to download an update over HTTP", false)
            else -> "$SERVER_URL/${bundleUrl.trimStart('/')}"
        }
        val otaParent = File(context.filesDir, "ota")
        val tempDir = File(otaParent, "temp")
        val stagingDir = File(otaParent, "staging")
        val previousDir = File(otaParent, "previous")
        val activeDir = getOtaDirectory(context)

        try {
            tempDir.deleteRecursively()
            tempDir.mkdirs()
            val zipFile = File(tempDir, "bundle.zip")
            // Throws on a non-200 status or an oversized body. The exception reaches
            // checkForUpdate's catch, and the finally block below still cleans up.
            val downloadedHash = download(resolvedUrl, zipFile)
            if (downloadedHash != sha256) {
                return Triple(false, "Downloaded update failed its integrity check", false)
            }

            stagingDir.deleteRecursively()
            stagingDir.mkdirs()
            unzip(zipFile, stagingDir)
            // Accepts zips whose files sit under one top-level folder, such as "site/index.html".
            val effectiveDir = findEffectiveContentDir(stagingDir)
            if (!File(effectiveDir, "index.html").exists()) {
                return Triple(false, "Invalid bundle structure: index.html not found", false)
            }

            previousDir.deleteRecursively()
            // The old bundle is moved aside first, so a failed rename on the next step can move it
            // back.
            if (activeDir.exists() && !activeDir.renameTo(previousDir)) {
                return Triple(false, "Could not replace the installed bundle", false)
            }
            if (!effectiveDir.renameTo(activeDir)) {
                previousDir.renameTo(activeDir)
                return Triple(false, "Could not install the new bundle", false)
            }

            // commit(): the active bundle is resolved from these values.
            getPrefs(context).edit()
                .putInt(KEY_VERSION_CODE, latestCode)
                .putString(KEY_VERSION_NAME, latestName)
                .putLong(KEY_APK_VERSION, apkVersionCode(context))
                .commit()

            // Prefs are already committed, so the next activeBundleDir call re-resolves against
            // the new version values.
            activeDirResolved = false
            Log.d(TAG, "OTA update installed: v$latestName ($latestCode)")
            return Triple(true, "Update v$latestName installed", true)
        } finally {
            // previous is deleted even after success, so no older bundle is kept for rollback.
            tempDir.deleteRecursively()
            stagingDir.deleteRecursively()
            previousDir.deleteRecursively()
        }
    }

    /** Verify an ECDSA-P256/SHA-256 signature over the manifest fields. */
    private fun verifyManifestSignature(versionCode: Int, versionName: String,
                                        sha256: String, signatureB64: String): Boolean {
        return try {
            // The key is decoded and parsed on every verification.
            val keyBytes = Base64.decode(OTA_PUBLIC_KEY, Base64.DEFAULT)
            val publicKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(keyBytes))
            // The signer must build exactly these bytes: prefix, versionCode, version and sha256,
            // separated by '\n'. Example: "zvese-ota-v1\n45\n1.30.0\n<64 hex>".
            val payload = "zvese-ota-v1\n$versionCode\n$versionName\n$sha256"
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(payload.toByteArray(Charsets.UTF_8))
                // A malformed base64 signature throws, and the catch turns that into false.
                verify(Base64.decode(signatureB64, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Signature verification error", e)
            false
        }
    }

    /** Download a file and compute its SHA-256 hash simultaneously. */
    private fun download(url: String, target: File): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        return try {
            // Fails with IllegalStateException carrying the status, for example "HTTP 404".
            check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check runs before the write, so the file never exceeds 62,914,560
                        // bytes (60 MiB).
                        check(total <= MAX_BUNDLE_BYTES) { "Bundle too large" }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
            digest.digest().joinToString("") { "%02x".format(it) }
        } finally {
            connection.disconnect()
        }
    }

    /** Read a stream fully, refusing more than [limit] bytes. */
    private fun readLimited(input: InputStream, limit: Long): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // For the manifest the limit is 65,536 bytes. Reaching it exactly is allowed, and one
            // byte more throws.
            check(total <= limit) { "Response too large" }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /** Remove the installed OTA bundle and revert to the bundled version. */
    fun resetToBundled(context: Context): Boolean {
        return try {
            // Prefs are cleared after the directory is deleted. A stale version then can't outlive
            // the files, even if this method is called outside resolution.
            getOtaDirectory(context).deleteRecursively()
            getPrefs(context).edit()
                .remove(KEY_VERSION_CODE)
                .remove(KEY_VERSION_NAME)
                .remove(KEY_APK_VERSION)
                .commit()
            activeDirCache = null
            // Marked as resolved with a null cache, so callers get the bundled version without
            // re-checking the disk.
            activeDirResolved = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error resetting OTA", e)
            false
        }
    }

    /** Descend into a single wrapper directory when the root has no index.html. */
    private fun findEffectiveContentDir(dir: File): File {
        if (File(dir, "index.html").exists()) return dir
        val entries = dir.listFiles()
        if (entries != null && entries.size == 1 && entries[0].isDirectory) {
            if (File(entries[0], "index.html").exists()) return entries[0]
        }
        return dir
    }

    /** Unzip a file into a directory with path traversal protection. */
    private fun unzip(zipFile: File, targetDir: File) {
        // The trailing separator stops a sibling such as "staging2" from passing the prefix test
        // for "staging".
        val targetPath = targetDir.canonicalPath + File.separator
        ZipInputStream(FileInputStream(zipFile)).use { zipIn ->
            var entry = zipIn.nextEntry
            while (entry != null) {
                val outFile = File(targetDir, entry.name)
                // The canonical path folds "../" and symlinks, so a crafted entry name cannot land
                // outside targetDir.
                val canonicalPath = outFile.canonicalPath
                if (!canonicalPath.startsWith(targetPath)) {
                    throw SecurityException("Zip entry is outside target directory: ${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    // copyTo reads only the current entry, stopping at its end.
                    outFile.outputStream().use { output ->
                        zipIn.copyTo(output)
                    }
                }
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }
    }
}
