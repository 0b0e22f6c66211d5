/*
 * Tests the SleepTimer module through a launched activity's AppContext, moving time with the
 * paused main looper. The listener stores the at field of each onFire event.
 */
package com.mirarel.sleeptimer

import android.os.Looper
import com.mirarel.livenest.appContext
import com.mirarel.livenest.launch
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepTimerModuleTest {
  private val fired = ArrayList<Any?>()
  private val controller = launch()
  private val app = controller.get().appContext.apply { eventListener = { name, body -> if (name == "onFire") fired.add(body!!["at"]) } }

  private fun call(function: String, vararg args: Any?) = app.call("SleepTimer", function, *args)

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun startFiresOnceAfterTheDelay() {
    val before = System.currentTimeMillis()
    call("start", 1500.0)
    // Idling 1499 ms and then 1 ms pins the firing to exactly 1500 ms.
    idle(1499)
    assertEquals(0, fired.size)
    idle(1)
    val at = fired.single() as Double
    assertTrue(at >= before && at <= System.currentTimeMillis())
  }

  @Test
  fun newStartReplacesPendingAndNegativeRunsOnNextPass() {
    call("start", 1000.0)
    call("start", 3000.0)
    idle(2999)
    assertEquals(0, fired.size)
    idle(1)
    // A negative delay fires on the next looper pass with no time advanced; 2 counts the 3000 ms
    // timer and this one.
    call("start", -5.7)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(2, fired.size)
  }

  @Test
  fun cancelledOrDestroyedTimerNeverFires() {
    call("start", 1000.0)
    call("cancel")
    idle(2000)
    call("start", 1000.0)
    // Destroying the activity runs the wrapper's onDestroy, which destroys the AppContext and so
    // the module's OnDestroy before the timer is due.
    controller.pause().stop().destroy()
    idle(2000)
    assertEquals(0, fired.size)
  }

  @Test
  fun moveToBackNeedsAnActivity() {
    assertEquals(true, call("moveToBack"))
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(controller.get()).isTaskMovedToBack)
    // No activity here, so moveToBack resolves false instead of throwing.
    val noActivity = AppContext(null, null, listOf(SleepTimerModule::class.java.name))
    assertEquals(false, noActivity.call("SleepTimer", "moveToBack"))
  }
}
