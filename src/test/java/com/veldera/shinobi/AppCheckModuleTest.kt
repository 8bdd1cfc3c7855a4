/*
 * Tests the App Check module through Host by its JavaScript name, comparing each settled answer as
 * text. Tokens are decoded back to their JSON claims, Robolectric's clock is advanced across the
 * one-hour token lifetime, and emitted events pile up in events.
 */
package com.veldera.shinobi

import android.util.Base64
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AppCheckModuleTest {
  private val events = mutableListOf<String>()
  private val host = Host { events += it }

  private fun call(method: String, vararg args: Any?) = host.call("NativeRNFBTurboAppCheck", method, *args)

  private fun token(method: String, vararg args: Any?) = JSONObject(call(method, *args)).getString("token")

  /**
   * The module's tokens are a single URL-safe Base64 segment of JSON, so decoding the whole token
   * yields the claims.
   */
  private fun claims(token: String) = JSONObject(String(Base64.decode(token, Base64.URL_SAFE)))

  @Test
  fun configureProviderMakesTokensFromTheProviderAndItsDebugToken() {
    // A promise resolved with null reads as the text null, because Host prints the value inside a
    // JSON array and strips the brackets.
    assertEquals("null", call("configureProvider", "app", "debug", "secret"))
    val claims = claims(token("getToken", "app", false))
    assertEquals("app debug secret", "${claims["app"]} ${claims["provider"]} ${claims["debugToken"]}")
  }

  @Test
  fun activateSetsTheProviderAndAutoRefreshWhichTheSetterChanges() {
    assertEquals("null", call("activate", "app", "playIntegrity", true))
    assertEquals("true", call("isTokenAutoRefreshEnabled", "app"))
    assertEquals("playIntegrity", claims(token("getLimitedUseToken", "app"))["provider"])
    call("setTokenAutoRefreshEnabled", "app", false)
    assertEquals("false", call("isTokenAutoRefreshEnabled", "app"))
  }

  @Test
  fun getTokenIsCachedUntilItExpiresUnlessForced() {
    call("configureProvider", "app", "debug", "secret")
    val first = token("getToken", "app", false)
    assertEquals(first, token("getToken", "app", false))
    val forced = token("getToken", "app", true)
    assertNotEquals(first, forced)
    // The forced token has 60 minutes to live. After 59 the cache still answers; after one more
    // its expiry is no longer later than now, so a new token is made.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(59))
    assertEquals(forced, token("getToken", "app", false))
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    assertNotEquals(forced, token("getToken", "app", false))
  }

  @Test
  fun getLimitedUseTokenIsNewEachCallAndNotCached() {
    call("configureProvider", "app", "debug", "secret")
    val cached = token("getToken", "app", false)
    call("addAppCheckListener", "app")
    val limited = token("getLimitedUseToken", "app")
    assertNotEquals(limited, token("getLimitedUseToken", "app"))
    assertNotEquals(cached, limited)
    assertEquals(cached, token("getToken", "app", false))
    // The listener was added after the only token that getToken made, and limited-use tokens are
    // never announced, so no event arrives.
    assertEquals(listOf<String>(), events)
  }

  @Test
  fun tokensRejectForAnAppWithoutAProvider() {
    call("configureProvider", "app", "debug", "secret")
    // Host writes a React rejection as "rejected", then the code and message joined by a colon.
    val rejection = "rejected token-error: No App Check provider is configured for app other"
    assertEquals(rejection, call("getToken", "other", false))
    assertEquals(rejection, call("getLimitedUseToken", "other"))
  }

  @Test
  fun listenersHearNewTokensOfTheirAppOnlyWhileAdded() {
    call("configureProvider", "app", "debug", "secret")
    call("configureProvider", "other", "debug", "secret")
    call("addAppCheckListener", "app")
    val token = token("getToken", "app", false)
    token("getToken", "other", false)
    call("removeAppCheckListener", "app")
    token("getToken", "app", true)
    assertEquals(listOf("event appcheck_token_changed {\"appName\":\"app\",\"token\":\"$token\"}"), events)
  }
}
