// Stand-in for Google Play services on the device as a sign-in service, which can't run here: its
// availability status, the Google accounts on the device, the client ids each account has authorized,
// and the user's choice in its account sheet, all set from the run's settings (see load). The real
// libraries reach it as they would reach Play services: GoogleApiAvailability and Identity through the
// Robolectric shadows below (named in robolectric.properties), androidx.credentials through
// DeviceCredentialProvider, which the app's manifest names as its CredentialProvider.
package playservices

import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialOption
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.lang.reflect.Proxy
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object PlayServicesDevice {
  var status = ConnectionResult.SUCCESS
  val accounts = linkedMapOf<String, String>() // email to display name
  val grants = mutableMapOf<String, MutableSet<String>>() // email to the client ids it authorized
  var sheetChoice: String? = null // the email picked in the account sheet; null backs out
  var signedOut = false // the app cleared its credential state: nothing is auto-selected

  // playServices.status=N, account.EMAIL=Display Name, authorized.EMAIL=clientId[,clientId],
  // accountSheet=EMAIL (anything else backs out).
  fun load(settings: Properties) {
    accounts.clear()
    grants.clear()
    signedOut = false
    status = settings.getProperty("playServices.status", "0").trim().toInt()
    sheetChoice = settings.getProperty("accountSheet")?.trim()
    for (key in settings.stringPropertyNames().sorted()) {
      val email = key.substringAfter('.')
      val value = settings.getProperty(key).trim()
      when (key.substringBefore('.')) {
        "account" -> accounts[email] = value
        "authorized" -> grants[email] = value.split(',').map { it.trim() }.toMutableSet()
      }
    }
  }

  /**
   * Answers with no UI: GetSignInWithGoogleOption takes the preset sheet choice and
   * GetGoogleIdOption the first authorized account. It ignores the option's other settings such as
   * filterByAuthorizedAccounts, whereas Play services lets the user pick in its own UI.
   */
  fun signIn(option: CredentialOption): GoogleIdTokenCredential {
    if (accounts.isEmpty()) throw NoCredentialException("No Google account on the device")
    val (email, clientId) = when (option) {
      is GetSignInWithGoogleOption -> (sheetChoice?.takeIf { it in accounts }
        ?: throw GetCredentialCancellationException("The user backed out of the account sheet")) to
        option.serverClientId
      is GetGoogleIdOption -> (accounts.keys.firstOrNull { !signedOut && option.serverClientId in grants[it].orEmpty() }
        ?: throw NoCredentialException("No account has authorized ${option.serverClientId}")) to
        option.serverClientId
      else -> throw GetCredentialUnsupportedException("Not a Google sign-in option: ${option.type}")
    }
    grants.getOrPut(email) { mutableSetOf() } += clientId
    signedOut = false
    val name = accounts.getValue(email)
    return GoogleIdTokenCredential.Builder()
      .setId(email)
      .setIdToken(idToken(email, name, clientId))
      .setDisplayName(name)
      .setGivenName(name.substringBefore(' '))
      .setFamilyName(name.substringAfter(' ', "").ifEmpty { null })
      .build()
  }

  // An unsigned ID token in JWT form, made from the account, the client id and the time.
  private fun idToken(email: String, name: String, clientId: String): String {
    // The token's header says alg none and its signature is empty, whereas Google signs its ID
    // tokens with RS256.
    val now = System.currentTimeMillis() / 1000
    val claims = mapOf(
      "iss" to "https://accounts.google.com", "aud" to clientId, "email" to email, "name" to name,
      "sub" to UUID.nameUUIDFromBytes(email.toByteArray()).toString(), "iat" to now, "exp" to now + 3600,
    )
    return listOf(mapOf("alg" to "none", "typ" to "JWT"), claims).joinToString(".", postfix = ".") {
      Base64.encodeToString(JSONObject(it).toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
  }

  fun revokeAccess(request: RevokeAccessRequest) = request.account.name.let { email ->
    if (email in accounts) Tasks.forResult<Void>(null).also { grants.remove(email) }
    else Tasks.forException(ApiException(Status(CommonStatusCodes.INVALID_ACCOUNT, "No account $email on the device")))
  }
}

class DeviceCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
  override fun isAvailableOnDevice() = PlayServicesDevice.status == ConnectionResult.SUCCESS

  // The account sheet answers once the user has chosen, on the main thread, after this call returns.
  override fun onGetCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) {
    Handler(Looper.getMainLooper()).post {
      val result = runCatching { GetCredentialResponse(PlayServicesDevice.signIn(request.credentialOptions.single())) }
      executor.execute { result.fold(callback::onResult) { callback.onError(it as GetCredentialException) } }
    }
  }

  override fun onClearCredential(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>,
  ) {
    PlayServicesDevice.signedOut = true
    executor.execute { callback.onResult(null) }
  }

  /**
   * Throws from the call itself instead of reporting through the callback, as androidx.credentials
   * providers do.
   */
  override fun onCreateCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
  ) = throw UnsupportedOperationException("The stand-in only signs in")
}

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
  @Implementation
  fun isGooglePlayServicesAvailable(context: Context) = PlayServicesDevice.status
}

@Implements(Identity::class)
class ShadowIdentity {
  /**
   * Any other AuthorizationClient method, such as authorize, fails with IllegalStateException from
   * check, whereas Play services serves it.
   */
  companion object {
    // Only revokeAccess is offered: the app calls nothing else.
    @JvmStatic
    @Implementation
    fun getAuthorizationClient(context: Context) = Proxy.newProxyInstance(
      AuthorizationClient::class.java.classLoader, arrayOf(AuthorizationClient::class.java),
    ) { _, method, args ->
      check(method.name == "revokeAccess") { "The stand-in offers no ${method.name}" }
      PlayServicesDevice.revokeAccess(args[0] as RevokeAccessRequest)
    } as AuthorizationClient
  }
}
