package app.renlevo.desktop.upnp

import app.renlevo.android.api.cast.CastDevice
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Finds UPnP renderers: an SSDP M-SEARCH to the multicast group, the same search sent straight to
 * each address in [extraHosts] (for renderers a multicast search does not reach), then each
 * answering device's description. All methods block.
 */
class SsdpDiscovery(
    private val http: OkHttpClient = OkHttpClient.Builder().callTimeout(4, TimeUnit.SECONDS).build(),
    /** Addresses (`host:port`) searched directly besides the group; by default those in `RENLEVO_UPNP_HOSTS`. */
    private val extraHosts: () -> List<String> = { hostsFromEnv() },
    /** Whether the search also goes to the multicast group; off, only [extraHosts] are asked. */
    private val multicast: Boolean = true,
    /** How long answers are waited for, in milliseconds. */
    private val waitMs: Long = 2500,
    private val log: (String) -> Unit = ::println,
) {
    /** The description URLs of the renderers that answered a search to [hosts], and to the group when [group]. */
    fun search(
        hosts: List<InetSocketAddress> = extraHosts().mapNotNull { parseHostPort(it, SSDP_PORT) },
        group: Boolean = multicast,
    ): Set<String> {
        val locations = linkedSetOf<String>()
        runCatching {
            MulticastSocket(0).use { socket ->
                socket.timeToLive = 4
                if (group) {
                    send(socket, InetSocketAddress(InetAddress.getByName(SSDP_GROUP), SSDP_PORT), multicastSearch = true)
                }
                hosts.forEach { send(socket, it, multicastSearch = false) }
                val deadline = System.currentTimeMillis() + waitMs
                val buffer = ByteArray(4096)
                while (true) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) break
                    socket.soTimeout = left.toInt()
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        break
                    }
                    parseLocation(String(packet.data, 0, packet.length, Charsets.UTF_8))?.let { locations += it }
                }
            }
        }.onFailure { log("[upnp] search failed: ${it.message}") }
        return locations
    }

    private fun send(socket: MulticastSocket, target: InetSocketAddress, multicastSearch: Boolean) {
        val message = searchMessage("${target.hostString}:${target.port}", multicastSearch).toByteArray(Charsets.UTF_8)
        // A group this machine cannot reach, or an address that does not resolve, leaves the others asked.
        runCatching { socket.send(DatagramPacket(message, message.size, target)) }
            .onFailure { log("[upnp] could not search at ${target.hostString}:${target.port}: ${it.message}") }
    }

    /** The renderer whose description is at [location]; null when it does not answer or cannot play. */
    fun describe(location: String): CastDevice? =
        runCatching {
            http.newCall(Request.Builder().url(location).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                DeviceDescription.parse(resp.body?.string().orEmpty(), location)
            }
        }.onFailure { log("[upnp] no description at $location: ${it.message}") }.getOrNull()

    /**
     * The renderers found by a search and at the description URLs in [alsoAt] (saved speakers),
     * one per device: the first place a device answered from is kept.
     */
    fun discover(alsoAt: Collection<String> = emptyList()): List<CastDevice> {
        val locations = search() + alsoAt
        val devices = locations.mapNotNull { describe(it) }.distinctBy { it.udn }
        log("[upnp] search: ${locations.size} answer(s), ${devices.size} renderer(s)")
        return devices
    }

    /**
     * The renderer at an address the person typed: a description URL as it is, or `host[:port]`,
     * which is searched directly, at that port and at the SSDP port. Null when nothing there
     * described itself as a renderer.
     */
    fun resolveAddress(typed: String): CastDevice? {
        val text = typed.trim()
        if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
            return describe(text)
        }
        val address = parseHostPort(text, SSDP_PORT) ?: return null
        val targets = listOf(address, InetSocketAddress(address.hostString, SSDP_PORT)).distinct()
        return search(targets, group = false).firstNotNullOfOrNull { describe(it) }
    }

    companion object {
        const val SSDP_GROUP = "239.255.255.250"
        const val SSDP_PORT = 1900
        const val SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1"

        /** The environment variable listing addresses to search directly, separated by commas or spaces. */
        const val HOSTS_ENV = "RENLEVO_UPNP_HOSTS"

        fun hostsFromEnv(): List<String> =
            System.getenv(HOSTS_ENV).orEmpty().split(',', ' ', ';').map { it.trim() }.filter { it.isNotEmpty() }

        /**
         * An M-SEARCH for renderers addressed to [host]. A search to the group says how long
         * devices may wait before answering (MX); one sent to a single device does not.
         */
        fun searchMessage(host: String, multicast: Boolean): String =
            buildString {
                append("M-SEARCH * HTTP/1.1\r\n")
                append("HOST: ").append(host).append("\r\n")
                append("MAN: \"ssdp:discover\"\r\n")
                if (multicast) append("MX: 2\r\n")
                append("ST: ").append(SEARCH_TARGET).append("\r\n")
                append("USER-AGENT: RenleVo UPnP/1.1\r\n\r\n")
            }

        /** The LOCATION of a search answer (`HTTP/1.1 200 OK`); null for anything else. */
        fun parseLocation(message: String): String? {
            val lines = message.split("\r\n", "\n")
            if (!lines.first().trim().startsWith("HTTP/", ignoreCase = true) || !lines.first().contains(" 200")) return null
            return lines.drop(1)
                .firstOrNull { it.substringBefore(':').trim().equals("LOCATION", ignoreCase = true) }
                ?.substringAfter(':')?.trim()?.takeIf { it.isNotEmpty() }
        }

        /** `host`, `host:port` or `[v6]:port` as an address, with [defaultPort] when none is given. */
        fun parseHostPort(text: String, defaultPort: Int): InetSocketAddress? {
            val value = text.trim()
            if (value.isEmpty()) return null
            val (host, port) =
                when {
                    value.startsWith("[") -> value.substringAfter('[').substringBefore(']') to value.substringAfter("]:", "").ifEmpty { null }
                    value.count { it == ':' } == 1 -> value.substringBefore(':') to value.substringAfter(':')
                    else -> value to null
                }
            val number = port?.toIntOrNull()?.takeIf { it in 1..65535 } ?: if (port == null) defaultPort else return null
            return if (host.isEmpty()) null else InetSocketAddress(host, number)
        }
    }
}
