// Stand-in for Expo's delegate wrapper. It also plays the host's part: on create it makes the
// activity's AppContext with the modules that expo-module.config.json lists, as autolinking would,
// and on destroy it destroys them.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext
import org.json.JSONObject
import java.io.File

class ReactActivityDelegateWrapper(
  private val activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  lateinit var appContext: AppContext

  override fun onCreate(savedInstanceState: Bundle?) {
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    appContext = AppContext(activity.application, activity, List(modules.length()) { modules.getString(it) })
    delegate.onCreate(savedInstanceState)
  }

  override fun onDestroy() {
    delegate.onDestroy()
    appContext.destroy()
  }
}
