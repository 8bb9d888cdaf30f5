/*
 * Builds a Sign in with Google credential request from the web client ID, asks Credential Manager
 * for a credential through the activity, and turns a Google ID token credential into an Account. A
 * missing client ID, an unexpected credential type and every caught exception become failures
 * instead of being thrown, so callers only have to inspect the Result. signOut clears the stored
 * credential state separately.
 */
package tr.jalvodex.toganlivetranslate

import android.app.Activity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thin wrapper around the Android Credential Manager Google Sign-In flow.
 *
 * signIn(webClientId) shows the system Google account picker and, on success,
 * returns the account's ID token, e-mail and display name. Every failure is
 * reported as a Result.failure with a user-facing message.
 */
class GoogleAuthManager(private val activity: Activity) {

    private val credentialManager = CredentialManager.create(activity)

    data class Account(
        val idToken: String,
        val email: String,
        val displayName: String
    )

    /**
     * A blank client ID returns a failure at once, before any request is built or any picker is
     * shown.
     */
    suspend fun signIn(webClientId: String): Result<Account> = withContext(Dispatchers.Main) {
        if (webClientId.isBlank()) {
            return@withContext Result.failure(
                IllegalStateException("Google Web Client ID ayarlanmamış.")
            )
        }
        try {
            val option = GetSignInWithGoogleOption.Builder(webClientId).build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()

            val response = credentialManager.getCredential(activity, request)
            val credential = response.credential

            // Only a CustomCredential of the Google ID token type is accepted; any other
            // credential falls through to the generic failure below.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                return@withContext Result.success(
                    Account(
                        idToken = googleCredential.idToken,
                        email = googleCredential.id,
                        displayName = googleCredential.displayName ?: googleCredential.givenName ?: googleCredential.id
                    )
                )
            }
            Result.failure(IllegalStateException("Google hesabı kimliği alınamadı."))
        } catch (e: GetCredentialException) {
            // When the exception has no message, its type string is shown instead.
            Result.failure(IllegalStateException("Google ile giriş başarısız: ${e.message ?: e.type}"))
        } catch (t: Throwable) {
            // Other exceptions raised inside the try, such as one from createFrom, are wrapped in
            // the same way.
            Result.failure(IllegalStateException("Google ile giriş başarısız: ${t.message}"))
        }
    }

    /**
     * Unlike signIn, this does not wrap errors, so any exception from clearCredentialState reaches
     * the caller.
     */
    suspend fun signOut() {
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }
}
