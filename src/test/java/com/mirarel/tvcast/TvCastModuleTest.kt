/*
 * Tests the TvCast module end to end through AppContext.call against a live renderer on port
 * 49494. Results arrive as the maps and booleans JavaScript would get, and rejections as
 * CodedException, whose code the failure test checks. The first test runs discovery, probe, cast,
 * a state query and stop in order, and the second provokes four different rejection codes.
 */
package com.mirarel.tvcast

import com.mirarel.livenest.appContext
import com.mirarel.livenest.launch
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Runs against the renderer that stubs/renderer.sh starts at the host that tvcast.ssdp.host names. */
@RunWith(RobolectricTestRunner::class)
class TvCastModuleTest {
  private val app = launch().get().appContext
  private val base = "http://" + System.getProperty("tvcast.ssdp.host") + ":49494/"
  private val media = "file://" + File("target/tone.wav").absolutePath

  private fun call(function: String, vararg args: Any?) = app.call("TvCast", function, *args)

  /**
   * Returns the CodedException the block throws; a block that returns instead fails with an
   * AssertionError naming the value.
   */
  private fun rejection(block: () -> Any?) = try {
    throw AssertionError("resolved to " + block())
  } catch (e: CodedException) {
    e
  }

  @Test
  fun discoverProbeCastAndStopTheRenderer() {
    // single() requires exactly one renderer to answer within 3000 ms.
    val device = (call("discover", 3000.0) as List<*>).single() as Map<*, *>
    assertEquals("LiveNest TV", device["friendlyName"])
    assertEquals("uuid:6c1e5e2a-0000-4000-8000-000000000001", device["udn"])
    assertEquals(base + "upnp/control/rendertransport1", device["avTransportControlURL"])
    assertEquals(device, call("probe", base + "description.xml"))

    // The <, > and & in the title exercise the double escaping in cast.
    assertEquals(true, call("cast", device, media, "晚间 <直播> & 新闻", "mp4"))
    Thread.sleep(1500)
    val playing = call("getTransportInfo", device) as Map<*, *>
    assertEquals("PLAYING", playing["currentTransportState"])
    assertTrue(playing["relTime"].toString().matches(Regex("\\d+:\\d\\d:\\d\\d")))
    assertEquals(true, call("stop", device))
    assertEquals("STOPPED", (call("getTransportInfo", device) as Map<*, *>)["currentTransportState"])
  }

  @Test
  fun failuresRejectWithTheirCodes() {
    // A PNG is no device description.
    assertEquals("ERR_DESCRIPTION", rejection { call("probe", base + "upnp/grender-64x64.png") }.code)
    val device = call("probe", base + "description.xml")
    call("stop", device)
    // Stopped, the renderer cannot play a URI without a scheme and answers with a SOAP fault.
    val fault = rejection { call("cast", device, "not a url", "无", "mp4") }
    assertEquals("ERR_SOAP", fault.code)
    assertTrue(fault.message!!.contains("Playing failed"))
    // A connection failure is not a DlnaException, so it rejects as ERR_UNKNOWN.
    assertEquals("ERR_UNKNOWN", rejection { call("probe", "http://localhost:9/description.xml") }.code)
    val noContext = AppContext(null, null, listOf(TvCastModule::class.java.name))
    assertEquals("ERR_CONTEXT", rejection { noContext.call("TvCast", "discover", 1000.0) }.code)
  }
}
