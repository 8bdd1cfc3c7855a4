// Stand-in for Expo's module runtime (expo-modules-core, not served here): the app context that a
// module reads. Functions defined with Coroutine run in modulesQueue.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class AppContext(val reactContext: Context?, val currentActivity: Activity?) {
  /**
   * Unconfined runs a coroutine on the calling thread until it first suspends, whereas Expo's
   * modulesQueue runs on a background thread of its own.
   */
  val modulesQueue = CoroutineScope(Dispatchers.Unconfined)
}
