/*
 * Robolectric tests of Google sign-in through the page bridge. With the system credential service
 * made unavailable, googleSignIn is answered by GoogleSignInProvider, and the result reaches the
 * page as a window.onGoogleSignInResult call whose argument list signIn cuts out of the last
 * script.
 */
package com.fenlenix.zvese

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import standin.playservices.GoogleSignInProvider

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    // On SDK 35 the system credential service never answers here: the device has none, so
    // androidx.credentials uses the provider the manifest names.
    @Before
    fun noSystemCredentialService() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    /**
     * deviceAccount is shared between tests, so the account one test clears is put back here.
     */
    @After
    fun restoreAccount() { GoogleSignInProvider.deviceAccount = "driver@zvese.test" }

    private fun signIn(): String {
        val activity = TestHost.start().get()
        assertTrue(TestHost.bridge(activity).isGoogleSignInConfigured())
        TestHost.bridge(activity).googleSignIn()
        TestHost.waitFor { TestHost.lastScript(activity).contains("onGoogleSignInResult(") }
        return TestHost.lastScript(activity).substringAfter("window.onGoogleSignInResult(").substringBefore(");")
    }

    @Test
    fun signInHandsTheIdTokenToThePage() {
        val args = signIn()
        // The arguments are an ok flag, an ID token and an error text; success means true, a token
        // and an empty error.
        assertTrue(args, args.startsWith("true, \"") && args.endsWith("\", \"\""))
        val token = args.substringAfter("true, \"").substringBefore("\"")
        // The token's middle dot-separated part holds its claims as base64url-encoded JSON.
        val claims = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE)))
        assertEquals("zvese-local-web-client", claims.getString("aud"))
        assertEquals("driver@zvese.test", claims.getString("email"))
    }

    @Test
    fun providerErrorReachesThePage() {
        GoogleSignInProvider.deviceAccount = null
        assertEquals("false, \"\", \"No Google account on this device\"", signIn())
    }
}
