// Stand-in for Expo modules core (expo-modules-core), which the host app brings on a device:
// the promise through which a module settles a JavaScript call.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)

  fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)
}
