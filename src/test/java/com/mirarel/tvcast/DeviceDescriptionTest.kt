/*
 * Checks DeviceDescription.parse on hand-built XML: which device in a tree it picks, how control
 * URLs resolve, which fields fall back, and which code each bad description raises. Errors come
 * back as the DlnaException code, so assertEquals compares either.
 */
package com.mirarel.tvcast

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceDescriptionTest {
  /**
   * Takes type and URL pairs: services("AVTransport", "/x") makes one AVTransport:1 service with
   * controlURL /x.
   */
  private fun services(vararg typeAndUrl: String) = typeAndUrl.toList().chunked(2).joinToString("", "<serviceList>", "</serviceList>") {
    "<service><serviceType>urn:schemas-upnp-org:service:${it[0]}:1</serviceType><controlURL>${it[1]}</controlURL></service>"
  }

  private fun parse(xml: String, location: String = "http://tv/d.xml"): Any = try {
    DeviceDescription.parse(xml, location)
  } catch (e: DlnaException) {
    e.code
  }

  @Test
  fun rendererIsPreferredAndFieldsFallBack() {
    val xml = "<root xmlns='urn:schemas-upnp-org:device-1-0'><URLBase>http://tv:80/base/</URLBase><device>" +
      "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>盒子</friendlyName><UDN>uuid:box</UDN>" +
      "<manufacturer>M</manufacturer>${services("AVTransport", "/server")}<deviceList><device>" +
      "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><modelName>R1</modelName>" +
      "${services("AVTransport", "avt", "RenderingControl", "http://other/rc")}</device></deviceList></device></root>"
    assertEquals(DlnaDevice("http://tv/d.xml", "盒子", "M", "R1", "http://tv/d.xml", "http://tv:80/base/avt", "http://other/rc"), parse(xml))
  }

  @Test
  fun locationIsTheBaseWithoutUrlBase() {
    val xml = "<root><device><UDN>uuid:tv</UDN>${services("AVTransport", "ctl/avt")}</device></root>"
    // Without URLBase, ctl/avt resolves against the location; missing name, maker and model get
    // defaults and RenderingControl stays null.
    assertEquals(DlnaDevice("uuid:tv", "未知设备", "", "", "http://tv:8/d/x.xml", "http://tv:8/d/ctl/avt", null), parse(xml, "http://tv:8/d/x.xml"))
  }

  @Test
  fun badDescriptionsFail() {
    assertEquals("ERR_DESCRIPTION", parse("<root><device>"))
    assertEquals("ERR_DESCRIPTION", parse("<root/>"))
    assertEquals("ERR_NOT_RENDERER", parse("<root><device>${services("RenderingControl", "/rc")}</device></root>"))
  }
}
