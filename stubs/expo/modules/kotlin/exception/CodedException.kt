// Stand-in for the host (Expo's module runtime): the exceptions that the modules throw.
package expo.modules.kotlin.exception

/** An error whose [code] reaches JavaScript as the rejected promise's code. */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("REACT_CONTEXT_LOST", "The React context is gone", null)
  class MissingActivity : CodedException("MISSING_ACTIVITY", "No activity is available", null)
}
