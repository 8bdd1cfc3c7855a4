// Stand-in for Expo's module runtime (expo-modules-core, not served here): the errors that reach
// JavaScript as a rejection with a code and a message.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) :
  Exception(message, cause)

object Exceptions {
  class MissingActivity : CodedException("ERR_MISSING_ACTIVITY", "The current activity is not available", null)

  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost", null)
}

internal fun Throwable.toCodedException() =
  this as? CodedException ?: CodedException("ERR_UNEXPECTED", toString(), this)
