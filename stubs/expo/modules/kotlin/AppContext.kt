// Stand-in for Expo's AppContext. As the host, it creates the listed modules, calls their functions
// by name with JavaScript-style arguments, hands events to a listener and runs OnDestroy.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import kotlinx.coroutines.runBlocking

class AppContext(val reactContext: Context?, val currentActivity: Activity?, moduleClasses: List<String>) {
  var eventListener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  val modules = moduleClasses.associate {
    val module = Class.forName(it).getDeclaredConstructor().newInstance() as Module
    module.appContext = this
    module.definition().let { d -> d.name to d }
  }

  /** An async function returns once it resolves, or throws its rejection. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    runBlocking { modules.getValue(module).functions.getValue(function)(args.toList()) }.takeIf { it != Unit }

  fun destroy() = modules.values.forEach { it.onDestroy() }
}
