/*
 * Drives both modules as the app's JavaScript would, printing each result and event instead of
 * asserting. It needs a renderer to answer discovery, since first() throws on an empty list.
 */
package com.mirarel.livenest

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The start (README): calls the modules as the app's JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val app = launch().get().appContext
    app.eventListener = { name, body -> println("event $name $body") }
    fun call(module: String, function: String, vararg args: Any?) =
      app.call(module, function, *args).also { println("$module.$function -> $it") }

    call("SleepTimer", "start", 1000.0)
    // Advancing the main looper 1000 ms lets the first timer fire; the second is cancelled before
    // any time passes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    call("SleepTimer", "start", 1000.0)
    call("SleepTimer", "cancel")
    call("SleepTimer", "moveToBack")
    val device = (call("TvCast", "discover", 3000.0) as List<*>).first() as Map<*, *>
    call("TvCast", "probe", device["location"])
    call("TvCast", "cast", device, "file://" + File("target/tone.wav").absolutePath, "LiveNest", "mp4")
    // Gives the renderer time to start playing before its state is read.
    Thread.sleep(1500)
    call("TvCast", "getTransportInfo", device)
    call("TvCast", "stop", device)
  }
}
