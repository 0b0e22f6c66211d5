/*
 * Tests MainActivity under Robolectric, with two helpers that other test files import: launch
 * drives the activity from create to resume, and appContext reaches the Expo AppContext its
 * delegate wrapper built. The back-press tests set SDK_INT by reflection after launch and before
 * onBackPressed, so the back handling sees the chosen Android version.
 */
package com.mirarel.livenest

import android.os.Build
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Launches MainActivity as Android does. */
fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

/** The AppContext that the activity's Expo wrapper made. */
val MainActivity.appContext get() = (reactActivityDelegate as ReactActivityDelegateWrapper).appContext

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun backPress(sdk: Int, taskRoot: Boolean = true) = launch().get().apply {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    shadowOf(this).setIsTaskRoot(taskRoot)
    onBackPressed()
  }

  @Test
  fun launchLoadsMainWithTheConfiguredModules() {
    val activity = launch().get()
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    // Keys are the names the modules declare, not their class names.
    assertEquals(setOf("SleepTimer", "TvCast"), activity.appContext.modules.keys)
  }

  @Test
  fun backPressMovesTaskToBackUpToAndroid11() {
    val root = backPress(30)
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)
    assertTrue(backPress(30, taskRoot = false).isFinishing)
    // At API 35 even the task root finishes rather than moving its task back.
    val android15 = backPress(35)
    assertFalse(shadowOf(android15).isTaskMovedToBack)
    assertTrue(android15.isFinishing)
  }
}
