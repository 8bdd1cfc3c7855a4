package com.veldera.shinobi

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager

/**
 * The example host, in the place of the JavaScript, React Native and Expo runtimes: it creates the
 * app's registered modules with an activity, calls them by their JavaScript names and tells what
 * settles each call. What the app shows meanwhile (a dialog) goes to [out].
 */
class Host(private val out: (String) -> Unit = ::println) {
  val activity: Activity
  private val expoModules: Map<String, ModuleDefinitionData>

  init {
    // No framework credential service, as before Android 14: androidx.credentials then takes the
    // CredentialProvider that the manifest names.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    expoModules = AppPackages.expoModules.map { type ->
      type.getDeclaredConstructor().newInstance()
        .apply { appContext = AppContext(activity.applicationContext, activity) }
        .definition()
    }.associateBy { it.name }
  }

  /** Starts a call; the function returned tells what settled it, or null while it runs. */
  fun start(module: String, method: String, vararg args: Any?): () -> String? {
    var settled: String? = null
    expoModules.getValue(module).call(method, args.toList(), object : Promise {
      override fun resolve(value: Any?) {
        settled = json(value)
      }

      override fun reject(exception: CodedException) {
        settled = "rejected ${exception.code}: ${exception.message}"
      }
    })
    return { settled }
  }

  /** Runs a call to its end, keeping the main looper going, and returns what settled it. */
  fun call(module: String, method: String, vararg args: Any?): String {
    val lastDialog = ShadowDialog.getLatestDialog()
    val settled = start(module, method, *args)
    val deadline = System.currentTimeMillis() + 10_000
    while (settled() == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
    }
    ShadowDialog.getLatestDialog()?.takeIf { it !== lastDialog && it.isShowing }
      ?.let { out("dialog shown: ${shadowOf(it as AlertDialog).title}") }
    return settled() ?: "no answer"
  }

  private fun json(value: Any?) = JSONArray(listOf(value)).toString().removeSurrounding("[", "]")
}
