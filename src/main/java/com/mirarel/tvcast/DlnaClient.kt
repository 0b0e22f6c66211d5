/*
 * Finds DLNA media renderers over SSDP and controls their AVTransport service with SOAP over HTTP.
 * discover sends one M-SEARCH, collects LOCATION headers until its deadline and passes each new
 * one to fetchDevice, which downloads the description for DeviceDescription.parse. cast, stop and
 * getTransportInfo all go through soap, which posts to the device's AVTransport control URL and
 * returns the parsed reply.
 */
package com.mirarel.tvcast

import org.w3c.dom.Document
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Raw text of CurrentTransportState and RelTime as getTransportInfo reads them; either is "" when
 * the reply lacks that element.
 */
data class TransportInfo(val state: String, val relTime: String)

/**
 * SSDP 发现与 AVTransport 控制。
 * 系统属性 tvcast.ssdp.host 可把搜索请求改发到指定主机（默认发往组播地址）。
 */
class DlnaClient {
    private val avTransport = "urn:schemas-upnp-org:service:AVTransport:1"

    fun discover(timeoutMs: Int): List<DlnaDevice> {
        val search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").toByteArray()
        val host = InetAddress.getByName(System.getProperty("tvcast.ssdp.host", "239.255.255.250"))
        val locations = HashSet<String>()
        // Keyed by UDN, so a renderer announced under two LOCATION URLs is listed once, first
        // reply kept; the LinkedHashMap keeps reply order.
        val devices = LinkedHashMap<String, DlnaDevice>()
        val end = System.currentTimeMillis() + timeoutMs
        DatagramSocket().use { socket ->
            socket.send(DatagramPacket(search, search.size, host, 1900))
            val packet = DatagramPacket(ByteArray(8192), 8192)
            while (true) {
                // Each receive waits only for the time left; at zero or less the loop ends
                // instead, since a soTimeout of 0 would mean waiting forever.
                socket.soTimeout = (end - System.currentTimeMillis()).toInt().takeIf { it > 0 } ?: break
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    break
                }
                // Case-insensitive, per-line match of the header; a reply without LOCATION is
                // skipped and listening goes on.
                val location = Regex("(?im)^LOCATION:\\s*(\\S+)").find(String(packet.data, 0, packet.length))
                    ?.groupValues?.get(1) ?: continue
                // 每个描述只拉取一次；拉取失败或不是渲染器的跳过
                if (locations.add(location)) {
                    runCatching { fetchDevice(location) }.onSuccess { devices.putIfAbsent(it.udn, it) }
                }
            }
        }
        return devices.values.toList()
    }

    fun fetchDevice(descriptionUrl: String): DlnaDevice =
        DeviceDescription.parse(read(open(descriptionUrl).inputStream), descriptionUrl)

    fun cast(device: DlnaDevice, url: String, title: String, format: String) {
        // For example "HLS" gives application/vnd.apple.mpegurl and "mp4" gives video/mp4; any
        // other format passes through as video/<format>.
        val mime = when (val f = format.lowercase()) {
            "m3u8", "hls" -> "application/vnd.apple.mpegurl"
            "flv" -> "video/x-flv"
            else -> "video/$f"
        }
        // Title, URL and type are escaped here, and the whole DIDL once more below because it
        // travels as text, so a "&" in the title reaches the envelope as "&amp;amp;".
        val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${escape(title)}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:${escape(mime)}:*\">${escape(url)}</res></item></DIDL-Lite>"
        soap(device, "SetAVTransportURI", "<CurrentURI>${escape(url)}</CurrentURI><CurrentURIMetaData>${escape(didl)}</CurrentURIMetaData>")
        // Play is only sent after SetAVTransportURI succeeds, because soap throws on a fault;
        // Speed 1 is the normal rate.
        soap(device, "Play", "<Speed>1</Speed>")
    }

    fun stop(device: DlnaDevice) {
        soap(device, "Stop")
    }

    fun getTransportInfo(device: DlnaDevice): TransportInfo {
        fun text(doc: Document, name: String) = DlnaXml.descendants(doc.documentElement, name).firstOrNull()?.textContent.orEmpty()
        return TransportInfo(
            text(soap(device, "GetTransportInfo"), "CurrentTransportState"),
            text(soap(device, "GetPositionInfo"), "RelTime"),
        )
    }

    private fun open(url: String) =
        (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 5000; readTimeout = 5000 }

    private fun read(stream: java.io.InputStream) = stream.bufferedReader().use { it.readText() }

    /** 发送一个 AVTransport 动作；渲染器返回 SOAP Fault 时抛 ERR_SOAP，消息带上它的 errorDescription。 */
    private fun soap(device: DlnaDevice, action: String, args: String = ""): Document {
        val conn = open(device.avTransportControlURL).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            setRequestProperty("SOAPACTION", "\"$avTransport#$action\"")
        }
        conn.outputStream.use {
            // InstanceID is always 0; args goes in unescaped, so callers pass ready-made XML.
            it.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$avTransport\">" +
                "<InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>").toByteArray())
        }
        if (conn.responseCode >= 300) {
            val reason = runCatching {
                // When the error body is missing, unparsable or has no errorDescription, the
                // reason falls back to the HTTP status, for example "HTTP 500".
                DlnaXml.descendants(DlnaXml.parse(read(conn.errorStream)).documentElement, "errorDescription").first().textContent
            }.getOrDefault("HTTP ${conn.responseCode}")
            throw DlnaException("ERR_SOAP", "渲染器拒绝了 $action：$reason")
        }
        return DlnaXml.parse(read(conn.inputStream))
    }

    /**
     * "&" is replaced first so the entities added by later replacements are not escaped again;
     * apostrophes are left as they are.
     */
    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
