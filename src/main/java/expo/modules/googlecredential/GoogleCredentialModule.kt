/*
 * Exposes Google sign-in to JavaScript: both sign-in functions build a credential option and pass
 * it to requestIdToken, which asks the Credential Manager for a credential on the current activity
 * and flattens the Google ID token into nested maps. Results come back either as a map whose
 * "type" says success, cancelled or noSavedCredentialFound, or as a GoogleCredentialException
 * carrying a companion error code. One shared flag lets only one sign-in run at a time across both
 * entry points. The other functions clear stored credential state, revoke the openid, email and
 * profile grants for an account, and check Play services.
 */
package expo.modules.googlecredential

import android.accounts.Account
import android.content.Context

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean

class GoogleCredentialModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("GoogleCredential")

    AsyncFunction("signIn") Coroutine { serverClientId: String ->
      val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
      requestIdToken(option, silent = false)
    }

    // Limits the request to accounts already authorized for this app and allows auto-selection, so
    // a returning user with one such account can get a token without a chooser.
    AsyncFunction("signInSilently") Coroutine { serverClientId: String ->
      val option = GetGoogleIdOption.Builder()
        .setServerClientId(serverClientId)
        .setFilterByAuthorizedAccounts(true)
        .setAutoSelectEnabled(true)
        .build()
      requestIdToken(option, silent = true)
    }

    AsyncFunction("signOut") Coroutine {
      val credentialManager = CredentialManager.create(context)
      credentialManager.clearCredentialState(ClearCredentialStateRequest())
      // Returning Unit makes the promise resolve with no value.
      Unit
    }

    // Uses the explicit Promise form because the Play services Task finishes in listeners after
    // this block returns, and only the listeners settle the promise.
    AsyncFunction("revokeAccess") { email: String, promise: Promise ->
      val request = RevokeAccessRequest.builder()
        .setAccount(Account(email, GOOGLE_ACCOUNT_TYPE))
        .setScopes(listOf(Scope("openid"), Scope("email"), Scope("profile")))
        .build()

      Identity.getAuthorizationClient(context)
        .revokeAccess(request)
        .addOnSuccessListener { promise.resolve(null) }
        .addOnFailureListener { error ->
          promise.reject(GoogleCredentialException(REVOKE_FAILED, error.message, error))
        }
    }

    AsyncFunction("hasPlayServices") { autoResolve: Boolean ->
      val api = GoogleApiAvailability.getInstance()
      val status = api.isGooglePlayServicesAvailable(context)
      if (status != ConnectionResult.SUCCESS) {
        val activity = appContext.currentActivity
        // The repair dialog appears only when the caller asked for it, an activity is attached and
        // Play services says the user can fix the status; it must be shown on the UI thread.
        if (autoResolve && activity != null && api.isUserResolvableError(status)) {
          activity.runOnUiThread {
            api.getErrorDialog(activity, status, PLAY_SERVICES_REQUEST_CODE)?.show()
          }
        }
        // Throws even after showing the dialog, so the caller learns services are unavailable now
        // and must check again once the user has acted.
        throw GoogleCredentialException(
          PLAY_SERVICES_NOT_AVAILABLE,
          "Play services unavailable (status $status)"
        )
      }
      true
    }
  }

  // Silent requests report a missing or cancelled credential as a result instead of an error.
  private suspend fun requestIdToken(option: CredentialOption, silent: Boolean): Map<String, Any?> {
    // The check sits before the try, so a rejected concurrent call never reaches the finally and
    // never clears the flag owned by the request still running.
    if (!requestInFlight.compareAndSet(false, true)) {
      throw GoogleCredentialException(IN_PROGRESS, "A Google sign-in is already in progress")
    }
    try {
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
      // Built from the activity rather than the module context because getCredential shows its
      // chooser on that activity.
      val credentialManager = CredentialManager.create(activity)
      val result = credentialManager.getCredential(activity, request)
      val credential = result.credential
      // Accepts only the two Google ID token types; any other credential, such as a password, ends
      // as SIGN_IN_FAILED.
      if (credential !is CustomCredential || credential.type !in GOOGLE_ID_TOKEN_TYPES) {
        throw GoogleCredentialException(
          SIGN_IN_FAILED,
          "Unexpected credential type ${credential.type}"
        )
      }
      val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)

      return mapOf(
        "type" to "success",
        "data" to mapOf(
          "idToken" to googleCredential.idToken,
          "user" to mapOf(
            "id" to googleCredential.id,
            "email" to googleCredential.email,
            "name" to googleCredential.displayName,
            "givenName" to googleCredential.givenName,
            "familyName" to googleCredential.familyName,
            "photo" to googleCredential.profilePictureUri?.toString(),
          ),
        ),
      )
    } catch (e: GetCredentialCancellationException) {
      // A cancelled interactive sign-in is a normal result, with the library's message as
      // "reason".
      return if (silent) NO_SAVED_CREDENTIAL
      else mapOf("type" to "cancelled", "data" to null, "reason" to e.message)
    } catch (e: NoCredentialException) {
      if (silent) return NO_SAVED_CREDENTIAL
      throw GoogleCredentialException(SIGN_IN_REQUIRED, e.message, e)
    } catch (e: GetCredentialProviderConfigurationException) {
      // These subclass clauses must stay above the generic GetCredentialException clause, which
      // would otherwise take them first.
      throw GoogleCredentialException(PLAY_SERVICES_NOT_AVAILABLE, e.message, e)
    } catch (e: GetCredentialUnsupportedException) {
      throw GoogleCredentialException(PLAY_SERVICES_NOT_AVAILABLE, e.message, e)
    } catch (e: GetCredentialException) {
      // Keeps the library's error type in the message so callers can tell the remaining failure
      // kinds apart.
      throw GoogleCredentialException(SIGN_IN_FAILED, "${e.type}: ${e.message}", e)
    } catch (e: GoogleIdTokenParsingException) {
      throw GoogleCredentialException(SIGN_IN_FAILED, e.message, e)
    } finally {
      // Runs on success, error and early return alike, so a failed or cancelled attempt never
      // blocks later sign-ins.
      requestInFlight.set(false)
    }
  }

  /**
   * Read on every access, so it throws ReactContextLost once the React context is gone.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Shared by signIn and signInSilently.
   */
  private val requestInFlight = AtomicBoolean(false)

  class GoogleCredentialException(code: String, message: String?, cause: Throwable? = null) :
    CodedException(code, message, cause)

  private companion object {
    const val GOOGLE_ACCOUNT_TYPE = "com.google"

    const val IN_PROGRESS = "IN_PROGRESS"
    const val PLAY_SERVICES_NOT_AVAILABLE = "PLAY_SERVICES_NOT_AVAILABLE"
    const val SIGN_IN_FAILED = "SIGN_IN_FAILED"
    const val SIGN_IN_REQUIRED = "SIGN_IN_REQUIRED"
    const val REVOKE_FAILED = "REVOKE_FAILED"

    // Passed as the request code of the Play services error dialog.
    const val PLAY_SERVICES_REQUEST_CODE = 9000

    // Covers credentials from both GetGoogleIdOption and GetSignInWithGoogleOption.
    val GOOGLE_ID_TOKEN_TYPES = setOf(
      "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
      "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL",
    )

    // Returned by silent sign-in for both a cancelled request and a missing credential.
    val NO_SAVED_CREDENTIAL =
      mapOf("type" to "noSavedCredentialFound", "data" to null)
  }
}
