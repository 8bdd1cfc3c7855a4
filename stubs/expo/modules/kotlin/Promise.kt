// Stand-in for Expo's module runtime (expo-modules-core, not served here): the promise that a
// function settles for JavaScript.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  /**
   * Only these two methods, whereas Expo's Promise also offers reject with a code, a message and a
   * cause.
   */
  fun reject(exception: CodedException)
}
