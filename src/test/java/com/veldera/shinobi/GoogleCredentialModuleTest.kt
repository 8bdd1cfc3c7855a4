/*
 * Tests the GoogleCredential Expo module through Host against a device set up from settings lines,
 * comparing answers as Host renders them. PlayServicesDevice is one shared object, so each host()
 * call reloads it and drops the previous test's accounts, grants and sign-out.
 */
package com.veldera.shinobi

import android.os.Looper
import android.util.Base64
import java.util.Properties
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playservices.PlayServicesDevice

@RunWith(RobolectricTestRunner::class)
class GoogleCredentialModuleTest {
  private val shown = mutableListOf<String>()

  // A host whose device is set as the README's settings file would set it.
  private fun host(vararg settings: String): Host {
    PlayServicesDevice.load(Properties().apply { load(settings.joinToString("\n").reader()) })
    return Host { shown += it }
  }

  /**
   * Ada is on the device and picked in the account sheet but has authorized no client, so at first
   * only signIn can find her.
   */
  private val ada = arrayOf("account.ada@example.com=Ada Lovelace", "accountSheet=ada@example.com")
  /**
   * Alan has authorized web-2 yet is never picked in the sheet, so only silent sign-in reaches
   * him.
   */
  private val alanAuthorizedWeb2 = arrayOf("account.alan@example.com=Alan Turing", "authorized.alan@example.com=web-2")
  private val noneFound = """{"type":"noSavedCredentialFound","data":null}"""

  private fun Host.email(method: String, clientId: String) =
    JSONObject(call("GoogleCredential", method, clientId)).getJSONObject("data").getJSONObject("user").getString("email")

  @Test
  fun signInReturnsTheChosenAccountWithAnIdTokenForTheClient() {
    val data = JSONObject(host(*ada).call("GoogleCredential", "signIn", "web-1")).getJSONObject("data")
    val user = data.getJSONObject("user")
    // The names split at the first space: display name Ada Lovelace gives given name Ada and
    // family name Lovelace.
    assertEquals("ada@example.com Ada Lovelace Ada Lovelace", listOf("email", "name", "givenName", "familyName").joinToString(" ") { user.getString(it) })
    val claims = JSONObject(String(Base64.decode(data.getString("idToken").split('.')[1], Base64.URL_SAFE)))
    assertEquals("web-1 ada@example.com", "${claims["aud"]} ${claims["email"]}")
  }

  @Test
  fun signInSilentlyFindsOnlyAnAccountThatAuthorizedTheClient() {
    val host = host(*ada, *alanAuthorizedWeb2)
    assertEquals("alan@example.com", host.email("signInSilently", "web-2"))
    assertEquals(noneFound, host.call("GoogleCredential", "signInSilently", "web-1"))
    // signIn adds web-1 to Ada's grants, which is what lets the silent sign-in below find her.
    host.call("GoogleCredential", "signIn", "web-1")
    assertEquals("ada@example.com", host.email("signInSilently", "web-1"))
  }

  @Test
  fun signOutStopsSilentSignInUntilTheNextSignIn() {
    val host = host(*alanAuthorizedWeb2)
    assertEquals("null", host.call("GoogleCredential", "signOut"))
    // After signOut the device treats the app as signed out, so even Alan's web-2 grant is not
    // used silently.
    assertEquals(noneFound, host.call("GoogleCredential", "signInSilently", "web-2"))
  }

  @Test
  fun revokeAccessRemovesTheAccountsGrantsAndRejectsAnUnknownAccount() {
    val host = host(*alanAuthorizedWeb2)
    assertEquals("null", host.call("GoogleCredential", "revokeAccess", "alan@example.com"))
    assertEquals(noneFound, host.call("GoogleCredential", "signInSilently", "web-2"))
    // Revoking keeps the account on the device but drops its grants. An account not on the device
    // fails with status 5.
    assertEquals(
      "rejected REVOKE_FAILED: 5: No account ada@example.com on the device",
      host.call("GoogleCredential", "revokeAccess", "ada@example.com"),
    )
  }

  @Test
  fun signInReportsBackingOutNoAccountAndASignInAlreadyRunning() {
    // "back" is not an account, so the sheet backs out and the module resolves with type cancelled
    // instead of rejecting.
    val backedOut = JSONObject(host("account.ada@example.com=Ada", "accountSheet=back").call("GoogleCredential", "signIn", "web-1"))
    assertEquals("cancelled null", "${backedOut["type"]} ${backedOut["data"]}")
    assertEquals(
      "rejected SIGN_IN_REQUIRED: No Google account on the device",
      host().call("GoogleCredential", "signIn", "web-1"),
    )
    val host = host(*ada)
    // start returns while the sign-in waits: the device answers the account sheet through a post
    // to the main looper, which only the idle below runs.
    val first = host.start("GoogleCredential", "signIn", "web-1")
    assertEquals(
      "rejected IN_PROGRESS: A Google sign-in is already in progress",
      host.call("GoogleCredential", "signInSilently", "web-1"),
    )
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("success", JSONObject(first()!!).getString("type"))
    assertEquals("ada@example.com", host.email("signInSilently", "web-1"))
  }

  @Test
  fun hasPlayServicesIsTrueWhenUsable() {
    assertEquals("true", host("playServices.status=0").call("GoogleCredential", "hasPlayServices", true))
    assertEquals(listOf<String>(), shown)
  }

  @Test
  fun hasPlayServicesShowsTheDialogOnlyWithAutoResolveAndRejects() {
    val host = host("playServices.status=1")
    val rejection = "rejected PLAY_SERVICES_NOT_AVAILABLE: Play services unavailable (status 1)"
    // Status 1 is not usable, so both calls reject, but only with auto-resolve does the module put
    // up a dialog, which Host reports by title.
    assertEquals(rejection, host.call("GoogleCredential", "hasPlayServices", false))
    assertEquals(listOf<String>(), shown)
    assertEquals(rejection, host.call("GoogleCredential", "hasPlayServices", true))
    assertEquals(listOf("dialog shown: Get Google Play services"), shown)
  }
}
