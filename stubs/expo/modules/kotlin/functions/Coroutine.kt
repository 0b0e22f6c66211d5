// Stand-in for Expo's Coroutine builder of async functions: the suspending body runs when called.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.fromJs

inline infix fun <reified P0, R> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) {
  definition.functions[name] = { body(fromJs(it[0])) }
}

inline infix fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunctionBuilder.Coroutine(
  crossinline body: suspend (P0, P1, P2, P3) -> R
) {
  definition.functions[name] = { body(fromJs(it[0]), fromJs(it[1]), fromJs(it[2]), fromJs(it[3])) }
}
