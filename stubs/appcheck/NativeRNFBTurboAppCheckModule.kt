// Stand-in for the App Check native module (the implementation of NativeRNFBTurboAppCheckSpec) and the
// Firebase App Check token service behind it, which are not served here. Per app name it keeps the
// provider that configureProvider or activate set (a debug provider with its debug token), the
// auto-refresh flag and the current token with its expiry. Tokens are made from the app name, the
// provider, its debug token and the time.
package appcheck

import android.util.Base64
import com.facebook.fbreact.specs.NativeRNFBTurboAppCheckSpec
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.UUID
import org.json.JSONObject

class NativeRNFBTurboAppCheckModule(reactContext: ReactApplicationContext) :
  NativeRNFBTurboAppCheckSpec(reactContext) {
  private class Token(val token: String, val expireTimeMillis: Long)

  private class AppState {
    var provider: String? = null
    var debugToken: String? = null
    var autoRefresh = false
    var token: Token? = null
    var listening = false
  }

  private val apps = mutableMapOf<String, AppState>()

  private fun app(appName: String) = apps.getOrPut(appName) { AppState() }

  override fun configureProvider(appName: String, provider: String, debugToken: String?, promise: Promise) {
    app(appName).apply {
      this.provider = provider
      this.debugToken = debugToken
    }
    promise.resolve(null)
  }

  override fun activate(appName: String, siteKeyOrProvider: String, isTokenAutoRefreshEnabled: Boolean, promise: Promise) {
    app(appName).apply {
      provider = siteKeyOrProvider
      debugToken = null
      autoRefresh = isTokenAutoRefreshEnabled
    }
    promise.resolve(null)
  }

  override fun setTokenAutoRefreshEnabled(appName: String, isAutoRefreshEnabled: Boolean) {
    // Only stored and reported back: nothing here refreshes tokens on a timer, whereas Firebase
    // App Check refreshes tokens itself while auto-refresh is on.
    app(appName).autoRefresh = isAutoRefreshEnabled
  }

  override fun isTokenAutoRefreshEnabled(appName: String, promise: Promise) =
    promise.resolve(app(appName).autoRefresh)

  // The cached token until it expires; a new one when forced or expired, which listeners hear of.
  override fun getToken(appName: String, forceRefresh: Boolean, promise: Promise) {
    val app = app(appName)
    val token = app.token?.takeIf { !forceRefresh && it.expireTimeMillis > System.currentTimeMillis() }
      ?: newToken(appName, promise)?.also { token ->
        app.token = token
        if (app.listening) {
          reactApplicationContext.getJSModule(RCTDeviceEventEmitter::class.java).emit(
            TOKEN_CHANGED_EVENT, JavaOnlyMap.of("appName", appName, "token", token.token),
          )
        }
      }
    token?.let { promise.resolve(JavaOnlyMap.of("token", it.token)) }
  }

  override fun getLimitedUseToken(appName: String, promise: Promise) {
    newToken(appName, promise)?.let { promise.resolve(JavaOnlyMap.of("token", it.token)) }
  }

  override fun addAppCheckListener(appName: String) {
    app(appName).listening = true
  }

  override fun removeAppCheckListener(appName: String) {
    app(appName).listening = false
  }

  // Rejects and returns null for an app with no provider.
  private fun newToken(appName: String, promise: Promise): Token? {
    val app = app(appName)
    val provider = app.provider
      ?: return null.also { promise.reject("token-error", "No App Check provider is configured for app $appName") }
    val now = System.currentTimeMillis()
    val expireTimeMillis = now + TOKEN_TTL_MILLIS
    val claims = mapOf(
      "app" to appName, "provider" to provider, "debugToken" to app.debugToken,
      "iat" to now, "exp" to expireTimeMillis, "jti" to UUID.randomUUID().toString(),
    )
    // Unsigned Base64 JSON of the claims, whereas Firebase App Check issues signed JWTs.
    val token = Base64.encodeToString(JSONObject(claims).toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    return Token(token, expireTimeMillis)
  }

  companion object {
    const val TOKEN_CHANGED_EVENT = "appcheck_token_changed"
    /**
     * Fixed at one hour here, whereas Firebase sets the token lifetime per app in its console.
     */
    const val TOKEN_TTL_MILLIS = 60 * 60 * 1000L
  }
}

// The React package that creates the module by its JavaScript name.
class AppCheckPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext) =
    if (name == NativeRNFBTurboAppCheckSpec.NAME) NativeRNFBTurboAppCheckModule(reactContext) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    val name = NativeRNFBTurboAppCheckSpec.NAME
    mapOf(name to ReactModuleInfo(name, NativeRNFBTurboAppCheckModule::class.java.name, false, false, false, true))
  }
}
