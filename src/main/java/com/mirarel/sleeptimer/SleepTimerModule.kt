package com.mirarel.sleeptimer

import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SleepTimerModule : Module() {
  private val handler = Handler(Looper.getMainLooper())
  private var pending: Runnable? = null

  private fun cancelPending() = synchronized(handler) {
    pending?.let { handler.removeCallbacks(it) }
    pending = null
  }

  override fun definition() = ModuleDefinition {
    Name("SleepTimer")

    Events("onFire")

    Function("start") { delayMs: Double ->
      cancelPending()
      // Fractions are truncated and negatives clamped: -5.7 becomes 0, so the task runs on the
      // next main loop pass.
      val delay = delayMs.toLong().coerceAtLeast(0L)
      val task = object : Runnable {
        override fun run() {
          // Cleared before sending so a task that has already run is never treated as pending; a
          // newer task that start set meanwhile stays pending.
          synchronized(handler) { if (pending === this) pending = null }
          sendEvent("onFire", mapOf("at" to System.currentTimeMillis().toDouble()))
        }
      }
      synchronized(handler) {
        pending = task
        handler.postDelayed(task, delay)
      }
    }

    Function("cancel") { cancelPending() }

    // 将任务切到后台；moveTaskToBack 须在 UI 线程调用。没有当前 Activity 时返回 false。
    Function("moveToBack") {
      val activity = appContext.currentActivity ?: return@Function false
      activity.runOnUiThread { activity.moveTaskToBack(true) }
      true
    }

    // No event fires after the module is destroyed.
    OnDestroy { cancelPending() }
  }
}
