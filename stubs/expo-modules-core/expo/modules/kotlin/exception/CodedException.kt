// Stand-in for Expo modules core (expo-modules-core): an error that rejects a promise with its code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
