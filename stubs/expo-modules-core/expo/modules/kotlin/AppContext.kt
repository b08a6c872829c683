// Stand-in for Expo modules core (expo-modules-core): what the host hands each module it loads.
package expo.modules.kotlin

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppContext(
  val reactContext: Context?,
  /** Receives every event a module sends, with its name and body. */
  val eventSink: (String, Map<String, Any?>) -> Unit,
) {
  val backgroundCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
