// Stand-in for Expo's CodedException: the code reaches JavaScript as the rejection's code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
