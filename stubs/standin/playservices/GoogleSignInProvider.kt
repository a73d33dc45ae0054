// Stand-in for Play services' Google sign-in provider, which can't be had here. The manifest
// names it as the androidx.credentials provider, as a real build's merged manifest names Play
// services'. It answers a GetSignInWithGoogleOption with an ID token (an unsigned JWT) it makes
// for the request's server client id and the device's Google account.
package standin.playservices

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Answers on the given executor: with no sign-in option, or with deviceAccount set to null, it
 * reports NoCredentialException; otherwise it builds a token for the option's serverClientId,
 * valid for 3600 seconds, with no account picker shown and the cancellation signal ignored.
 * Creating a credential always fails as unsupported, and clearing reports success while clearing
 * nothing.
 */
class GoogleSignInProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val account = deviceAccount
        executor.execute {
            when {
                option == null -> callback.onError(NoCredentialException("No Google sign-in was requested"))
                account == null -> callback.onError(NoCredentialException("No Google account on this device"))
                else -> callback.onResult(
                    GetCredentialResponse(
                        GoogleIdTokenCredential.Builder()
                            .setId(account)
                            .setIdToken(idToken(option.serverClientId, account))
                            .build()
                    )
                )
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Not supported here")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun idToken(audience: String, account: String): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", account)
            .put("email", account)
            .put("iat", now)
            .put("exp", now + 3600)
        return encode(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + encode(claims) + "."
    }

    private fun encode(json: JSONObject): String =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    companion object {
        /** The Google account signed in on this device; null when there is none. */
        @JvmStatic
        var deviceAccount: String? = "driver@zvese.test"
    }
}
