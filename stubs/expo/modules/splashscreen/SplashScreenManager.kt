// Stand-in for Expo's splash screen: there is no view to cover here, so registering does nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
