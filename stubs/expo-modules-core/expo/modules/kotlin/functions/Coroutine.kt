// Stand-in for Expo modules core (expo-modules-core): `AsyncFunction(name) Coroutine { ... }`,
// a JavaScript function whose body suspends.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AsyncFunctionBuilder(internal val definition: ModuleDefinitionBuilder, internal val name: String) {
  /** A member, so that a body without parameters picks it over the extension below. */
  infix fun <R> Coroutine(body: suspend () -> R) = definition.registerSuspending(name, 0) { body() }
}

infix fun <R, P0> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> R) =
  definition.registerSuspending(name, 1) { body(it[0] as P0) }
