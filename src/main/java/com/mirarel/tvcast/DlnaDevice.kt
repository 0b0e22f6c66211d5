/*
 * Holds what discovery learns of one renderer; soap in DlnaClient uses only avTransportControlURL
 * from it.
 */
package com.mirarel.tvcast

/** 一台 DLNA 渲染器；toMap/fromMap 与 JavaScript 往返，键名即字段名。 */
data class DlnaDevice(
    val udn: String,
    val friendlyName: String,
    val manufacturer: String,
    val model: String,
    val location: String,
    val avTransportControlURL: String,
    val renderingControlURL: String?,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "udn" to udn, "friendlyName" to friendlyName, "manufacturer" to manufacturer, "model" to model,
        "location" to location, "avTransportControlURL" to avTransportControlURL, "renderingControlURL" to renderingControlURL,
    )

    companion object {
        fun fromMap(map: Map<String, Any?>): DlnaDevice {
            // A missing or non-string value becomes "" for the required fields, while
            // renderingControlURL stays null, so fromMap(toMap()) gives back an equal device.
            fun text(key: String) = map[key] as? String ?: ""
            return DlnaDevice(
                text("udn"), text("friendlyName"), text("manufacturer"), text("model"), text("location"),
                text("avTransportControlURL"), map["renderingControlURL"] as? String,
            )
        }
    }
}
