/*
 * Everything is built in init: the Robolectric activity, then each Expo module from its class and
 * each React module from its package, keyed by name. start tries the Expo table first and
 * otherwise reflects on the React module, keeping the settled text in a local that the returned
 * function reads. call idles the main looper until that local is set.
 */
package com.veldera.shinobi

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise as ReactPromise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.lang.reflect.Proxy
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager

/**
 * The example host, in the place of the JavaScript, React Native and Expo runtimes: it creates the
 * app's registered modules with an activity, calls them by their JavaScript names and tells what
 * settles each call. What the app shows or sends meanwhile (a dialog, an event) goes to [out].
 */
class Host(private val out: (String) -> Unit = ::println) {
  private val expoModules: Map<String, ModuleDefinitionData>
  private val reactModules: Map<String, NativeModule>

  init {
    // No framework credential service, as before Android 14: androidx.credentials then takes the
    // CredentialProvider that the manifest names.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    // Robolectric's clock, which the App Check stand-in reads, starts at the machine's time.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    // setup() takes the activity through create, start and resume, so modules get an activity that
    // is running.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    expoModules = AppPackages.expoModules.map { type ->
      type.getDeclaredConstructor().newInstance()
        .apply { appContext = AppContext(activity.applicationContext, activity) }
        .definition()
    }.associateBy { it.name }
    // React Native's part: a context whose JavaScript modules (the event emitter) reach the host.
    val reactContext = object : BridgeReactContext(activity.applicationContext) {
      // Every JavaScript module asked for becomes a proxy. For the emitter,
      // emit("appcheck_token_changed", map) prints event appcheck_token_changed followed by the
      // map as JSON.
      override fun <T : JavaScriptModule> getJSModule(type: Class<T>) = proxy(type) { _, args ->
        out("event ${args[0]} ${json(args[1])}")
      }
    }
    reactModules = AppPackages.reactPackages.flatMap { reactPackage ->
      reactPackage.getReactModuleInfoProvider().getReactModuleInfos().keys.mapNotNull { reactPackage.getModule(it, reactContext) }
    }.associateBy { it.name }
  }

  /** Starts a call; the function returned tells what settled it, or null while it runs. */
  fun start(module: String, method: String, vararg args: Any?): () -> String? {
    // Set by the promise, possibly later from the main looper, and read by the returned function;
    // null means still unsettled.
    var settled: String? = null
    val expoModule = expoModules[module]
    if (expoModule != null) {
      expoModule.call(method, args.toList(), object : Promise {
        override fun resolve(value: Any?) {
          settled = json(value)
        }

        override fun reject(exception: CodedException) {
          settled = "rejected ${exception.code}: ${exception.message}"
        }
      })
      return { settled }
    }
    val reactModule = reactModules.getValue(module)
    // The first method in the class or a superclass with this name and @ReactMethod is used,
    // whatever its parameters.
    val function = generateSequence<Class<*>>(reactModule.javaClass) { it.superclass }
      .flatMap { it.declaredMethods.asSequence() }
      .first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    // Without a Promise as the last parameter there is nothing to wait for, so the call counts as
    // done once it returns.
    if (function.parameterTypes.last() != ReactPromise::class.java) {
      function.invoke(reactModule, *args)
      return { "done" }
    }
    // A rejection joins its string arguments, so reject(code, message) reads "rejected code:
    // message".
    function.invoke(reactModule, *args, proxy(ReactPromise::class.java) { name, values ->
      settled = if (name == "resolve") json(values[0])
      else "rejected " + values.filterIsInstance<String>().joinToString(": ")
    })
    return { settled }
  }

  /** Runs a call to its end, keeping the main looper going, and returns what settled it. */
  fun call(module: String, method: String, vararg args: Any?): String {
    val lastDialog = ShadowDialog.getLatestDialog()
    val settled = start(module, method, *args)
    // Ten seconds of wall time bound the wait; a call still unsettled then gives "no answer".
    val deadline = System.currentTimeMillis() + 10_000
    while (settled() == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
    }
    // Only a dialog newer than the one seen before the call, and still showing, is reported.
    ShadowDialog.getLatestDialog()?.takeIf { it !== lastDialog && it.isShowing }
      ?.let { out("dialog shown: ${shadowOf(it as AlertDialog).title}") }
    return settled() ?: "no answer"
  }

  /**
   * Wrapping in a one-element JSONArray quotes strings and prints null as null. A ReadableMap
   * becomes a hash map first, so {token: "abc"} gives {"token":"abc"}.
   */
  private fun json(value: Any?) =
    JSONArray(listOf((value as? ReadableMap)?.toHashMap() ?: value)).toString().removeSurrounding("[", "]")

  // An implementation of the interface whose every method hands its name and arguments to the function.
  private fun <T> proxy(type: Class<T>, function: (String, Array<Any?>) -> Unit): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> function(method.name, args ?: arrayOf()) })
}
