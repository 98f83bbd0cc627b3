package app.renlevo.desktop.upnp

import app.renlevo.android.api.cast.CastDevice
import java.io.StringReader
import java.net.URI
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** Reads a UPnP device description: who the device is and where its services take their commands. */
object DeviceDescription {
    private const val AV_TRANSPORT = ":service:AVTransport:"
    private const val RENDERING_CONTROL = ":service:RenderingControl:"
    private const val CONNECTION_MANAGER = ":service:ConnectionManager:"

    /**
     * The renderer described by [xml], fetched from [location]: the first device in it (the root
     * one or an embedded one) that has an AVTransport service. Control URLs are resolved against
     * the description's `URLBase`, or [location] when it has none. Null when no device in it can
     * play, or [xml] is not a description.
     */
    fun parse(xml: String, location: String): CastDevice? {
        val root = runCatching {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // A description never needs a DOCTYPE; refusing it keeps entities from reaching out.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            factory.newDocumentBuilder().parse(InputSource(StringReader(xml.trim()))).documentElement
        }.getOrNull() ?: return null
        if (root.localName != "root") return null
        val base = child(root, "URLBase")?.textContent?.trim()?.takeIf { it.isNotEmpty() } ?: location
        return devices(root).firstNotNullOfOrNull { device -> renderer(device, base, location) }
    }

    /** The device elements under [root], each before the devices embedded in it. */
    private fun devices(root: Element): List<Element> {
        val found = mutableListOf<Element>()
        fun walk(device: Element) {
            found += device
            child(device, "deviceList")?.let { list -> children(list, "device").forEach(::walk) }
        }
        child(root, "device")?.let(::walk)
        return found
    }

    private fun renderer(device: Element, base: String, location: String): CastDevice? {
        val services = child(device, "serviceList")?.let { children(it, "service") }.orEmpty()
        fun controlUrl(kind: String): String? =
            services.firstOrNull { text(it, "serviceType").contains(kind) }
                ?.let { text(it, "controlURL").takeIf { url -> url.isNotEmpty() } }
                ?.let { resolve(base, it) }
        val avTransport = controlUrl(AV_TRANSPORT) ?: return null
        val modelName = text(device, "modelName")
        return CastDevice(
            id = location,
            udn = text(device, "UDN").ifEmpty { location },
            name = text(device, "friendlyName").ifEmpty { modelName }.ifEmpty { runCatching { URI(location).host }.getOrNull().orEmpty() },
            modelName = modelName,
            avTransportUrl = avTransport,
            renderingControlUrl = controlUrl(RENDERING_CONTROL),
            connectionManagerUrl = controlUrl(CONNECTION_MANAGER),
        )
    }

    /** [url] made absolute against [base]; a URL that is already absolute stays as it is. */
    fun resolve(base: String, url: String): String =
        runCatching { URI(base).resolve(url).toString() }.getOrDefault(url)

    private fun children(parent: Element, name: String): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { it.localName == name }
    }

    private fun child(parent: Element, name: String): Element? = children(parent, name).firstOrNull()

    private fun text(parent: Element, name: String): String = child(parent, name)?.textContent?.trim().orEmpty()
}
