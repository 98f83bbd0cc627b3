package app.renlevo.android.api.cast

/** A UPnP media renderer on the network (a speaker, a receiver, a television), as its description names it. */
data class CastDevice(
    /** The URL of its device description: one per renderer on the network, and how it is looked up. */
    val id: String,
    /** Its unique device name (`uuid:…`), which stays the same when its address changes. */
    val udn: String,
    /** The name it gives itself (`friendlyName`). */
    val name: String,
    /** What kind of device it is (`modelName`); may be empty. */
    val modelName: String,
    /** The control URL of its AVTransport service. */
    val avTransportUrl: String,
    /** The control URL of its RenderingControl service; null when it offers no volume control. */
    val renderingControlUrl: String? = null,
    /** The control URL of its ConnectionManager service, when it has one. */
    val connectionManagerUrl: String? = null,
)
