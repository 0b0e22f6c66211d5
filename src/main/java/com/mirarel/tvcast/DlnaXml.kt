/*
 * parse builds a namespace-aware DOM, which the lookups need, since localName and
 * getElementsByTagNameNS match by local name only on elements from such a parser.
 */
package com.mirarel.tvcast

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/** 按本地名（忽略命名空间前缀）读取 UPnP XML 的小工具。 */
object DlnaXml {
    fun parse(xml: String): Document =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(InputSource(StringReader(xml)))

    /**
     * Direct children only, in document order; text, comments and deeper elements are skipped.
     */
    fun children(parent: Element, name: String): List<Element> =
        (0 until parent.childNodes.length).map { parent.childNodes.item(it) }
            .filterIsInstance<Element>().filter { it.localName == name }

    fun child(parent: Element, name: String): Element? = children(parent, name).firstOrNull()

    /**
     * All depths below parent, not parent itself, in document order; "*" accepts any namespace.
     */
    fun descendants(parent: Element, name: String): List<Element> =
        parent.getElementsByTagNameNS("*", name).let { list -> (0 until list.length).map { list.item(it) as Element } }

    /** 第一个同名直接子元素的文本；没有该元素时为 null，空元素为 ""。 */
    fun childText(parent: Element, name: String): String? = child(parent, name)?.textContent?.trim()
}
