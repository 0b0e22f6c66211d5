// Stand-in for Expo's Module and ModuleDefinition: keeps a module's name, functions and OnDestroy.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.eventListener(name, body)

  // An extension here, so that a body without parameters resolves to the builder's own Function.
  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { body(fromJs(it[0])) }
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

/** A JavaScript number arrives as a Double; it becomes an Int where the parameter is one. */
inline fun <reified T> fromJs(value: Any?): T = (if (value is Double && T::class == Int::class) value.toInt() else value) as T

class ModuleDefinitionBuilder {
  var name = ""
  val functions = HashMap<String, suspend (List<Any?>) -> Any?>()
  var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {}

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}

class AsyncFunctionBuilder(val definition: ModuleDefinitionBuilder, val name: String)
