/*
 * Stand-in for the Google sign-in service, which is not rebuilt here: a credential provider that
 * androidx.credentials' CredentialManager finds the way it finds a real one (a service's
 * CREDENTIAL_PROVIDER_KEY meta-data naming this class). It signs in one stand-in account and answers
 * a Google ID token credential whose token is made for that account and the asked client ID, signed
 * so that StandInServer's token endpoint can check it.
 */
package tr.jalvodex.toganlivetranslate.standin

import android.content.Context
import android.os.CancellationSignal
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
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@Suppress("unused") // built by CredentialManager from the provider meta-data
class StandInCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    companion object {
        const val EMAIL = "deneme.kullanici@example.com"
        const val NAME = "Deneme Kullanıcı"
        private val KEY = SecretKeySpec("stand-in sign-in key".toByteArray(), "HmacSHA256")
        private val encoder = Base64.getUrlEncoder().withoutPadding()

        private fun sign(data: String) = encoder.encodeToString(Mac.getInstance("HmacSHA256").apply { init(KEY) }.doFinal(data.toByteArray()))

        fun idToken(clientId: String): String {
            val body = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
                encoder.encodeToString(JSONObject().put("email", EMAIL).put("name", NAME).put("aud", clientId).toString().toByteArray())
            return body + "." + sign(body)
        }

        /** The token's claims when it was signed here, else null. */
        fun verify(idToken: String): JSONObject? {
            val parts = idToken.split('.')
            if (parts.size != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).toByteArray(), parts[2].toByteArray())) return null
            return JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val clientId = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().first().serverClientId
        val credential = GoogleIdTokenCredential.Builder().setId(EMAIL).setDisplayName(NAME).setIdToken(idToken(clientId)).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Stand-in hesap yeni kimlik oluşturmaz.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }
}
