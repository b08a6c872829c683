// Stand-in for Expo modules core (expo-modules-core): the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host when it loads the module, before it reads the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    appContext.eventSink(name, body ?: emptyMap())
  }
}
