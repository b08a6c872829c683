// Stand-in for Expo modules core (expo-modules-core): the DSL a module describes its JavaScript
// API with, and what the host reads from it.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import kotlinx.coroutines.launch

/** The code a failure that is not a CodedException rejects with. */
const val UNEXPECTED_ERROR = "ERR_UNEXPECTED"

/**
 * One JavaScript function. A body whose arity is one more than the arguments given takes the
 * promise as its last parameter and settles it itself; any other body resolves with what it returns.
 */
class ModuleFunction(val arity: Int, val invoke: (List<Any?>, Promise) -> Unit)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val functions: Map<String, ModuleFunction>,
)

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

class ModuleDefinitionBuilder(internal val module: Module) {
  private var moduleName = ""
  private val eventNames = mutableListOf<String>()
  private var createAction: (() -> Unit)? = null
  private var destroyAction: (() -> Unit)? = null
  private val functions = linkedMapOf<String, ModuleFunction>()

  fun Name(name: String) {
    moduleName = name
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun OnCreate(action: () -> Unit) {
    createAction = action
  }

  fun OnDestroy(action: () -> Unit) {
    destroyAction = action
  }

  fun <R> Function(name: String, body: () -> R) = register(name, 0) { body() }

  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = register(name, 1) { body(it[0] as P0) }

  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) =
    register(name, 2) { body(it[0] as P0, it[1] as P1) }

  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    register(name, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun <R, P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) =
    register(name, 4) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  fun <R, P0, P1, P2, P3, P4> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) =
    register(name, 5) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  /** Starts `AsyncFunction(name) Coroutine { ... }`. */
  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  private fun register(name: String, arity: Int, body: (List<Any?>) -> Any?) {
    functions[name] = ModuleFunction(arity) { args, promise ->
      val takesPromise = args.size < arity
      settle(promise, takesPromise) { body(if (takesPromise) args + promise else args) }
    }
  }

  /** A suspending body runs on the module's background scope and resolves with its result. */
  internal fun registerSuspending(name: String, arity: Int, body: suspend (List<Any?>) -> Any?) {
    functions[name] = ModuleFunction(arity) { args, promise ->
      module.appContext.backgroundCoroutineScope.launch {
        settle(promise, false) { body(args) }
      }
    }
  }

  private inline fun settle(promise: Promise, takesPromise: Boolean, run: () -> Any?) {
    try {
      val result = run()
      if (!takesPromise) {
        promise.resolve(if (result == Unit) null else result)
      }
    } catch (exception: CodedException) {
      promise.reject(exception)
    } catch (exception: Exception) {
      promise.reject(UNEXPECTED_ERROR, exception.message, exception)
    }
  }

  internal fun build() = ModuleDefinitionData(moduleName, eventNames, createAction, destroyAction, functions)
}
