/*
 * Parses a UPnP device description XML into a DlnaDevice, taking the first device node that offers
 * an AVTransport control URL. Candidates are reordered so MediaRenderer types are tried first.
 * Missing name, manufacturer and model fall back to the first device node, and control URLs are
 * resolved through resolve against URLBase or location. Each failure raises DlnaException with its
 * own code.
 */
package com.mirarel.tvcast

import java.net.URL

/**
 * UPnP 设备描述解析器：唯一负责把 device description XML 解析为 [DlnaDevice]。
 * 优先尝试 deviceType 含 MediaRenderer 的设备；找不到则其余 device 依次兜底。
 */
object DeviceDescription {

    /** 解析一份设备描述 XML。location 用于 UDN 兜底与相对路径的基址回退。 */
    fun parse(xml: String, location: String): DlnaDevice {
        val doc = try {
            DlnaXml.parse(xml)
        } catch (e: Exception) {
            // Any parser error is rethrown under one code, keeping the cause.
            throw DlnaException("ERR_DESCRIPTION", "设备描述解析失败", e)
        }

        val root = doc.documentElement
        // 优先用 URLBase 作基址，否则用描述文档的 location（URLBase 明确才覆盖，空串也算明确）
        val urlBase = DlnaXml.childText(root, "URLBase") ?: location
        val devices = DlnaXml.descendants(root, "device")
        if (devices.isEmpty()) {
            throw DlnaException("ERR_DESCRIPTION", "设备描述中没有 device 节点")
        }

        // 优先尝试 deviceType 含 MediaRenderer 的设备；找不到则逐个候选兜底
        val ordered = devices.sortedByDescending {
            // Descending on a Boolean puts true first, and the stable sort keeps document order
            // otherwise, so [root, renderer, tv] becomes [renderer, root, tv].
            DlnaXml.childText(it, "deviceType").orEmpty().contains("MediaRenderer", ignoreCase = true)
        }

        for (device in ordered) {
            val services = DlnaXml.child(device, "serviceList")?.let { DlnaXml.children(it, "service") }.orEmpty()
            // 本设备内找 AVTransport service
            val avtItem = services.firstOrNull {
                DlnaXml.childText(it, "serviceType").orEmpty().contains("AVTransport", ignoreCase = true)
            } ?: continue
            // A device whose AVTransport lacks controlURL is skipped like one without AVTransport.
            val avtControl = DlnaXml.childText(avtItem, "controlURL") ?: continue
            val renderItem = services.firstOrNull {
                DlnaXml.childText(it, "serviceType").orEmpty().contains("RenderingControl", ignoreCase = true)
            }
            // RenderingControl is optional; a null here stays null in the result.
            val renderControl = renderItem?.let { DlnaXml.childText(it, "controlURL") }

            // 设备字段就近取：本设备优先，其次回退到文档中的第一个 device
            val fallback = devices.first()
            val friendlyName =
                DlnaXml.childText(device, "friendlyName") ?: DlnaXml.childText(fallback, "friendlyName") ?: "未知设备"
            val udn = DlnaXml.childText(device, "UDN") ?: location
            val manufacturer = DlnaXml.childText(device, "manufacturer") ?: DlnaXml.childText(fallback, "manufacturer") ?: ""
            val model = DlnaXml.childText(device, "modelName") ?: DlnaXml.childText(fallback, "modelName") ?: ""

            return DlnaDevice(
                udn = udn,
                friendlyName = friendlyName,
                manufacturer = manufacturer,
                model = model,
                location = location,
                avTransportControlURL = resolve(urlBase, avtControl),
                renderingControlURL = renderControl?.let { resolve(urlBase, it) },
            )
        }

        // Reached only when no candidate had both AVTransport and its controlURL.
        throw DlnaException("ERR_NOT_RENDERER", "该设备不支持投屏播放")
    }

    /** 相对路径按 URLBase 解析；绝对 http(s) URL 原样返回。 */
    fun resolve(base: String, path: String): String {
        // 绝对 http(s) URL 原样返回，不经 URL(base,…) 重写；仅相对路径才按基址解析。
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return URL(URL(base), path).toString()
    }
}
