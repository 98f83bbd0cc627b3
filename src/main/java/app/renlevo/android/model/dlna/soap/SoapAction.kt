package app.renlevo.android.model.dlna.soap

import app.renlevo.android.model.dlna.SeekTime
import app.renlevo.android.model.dlna.TrackMetadata

/**
 * One UPnP action sent to a renderer, with the arguments its service declares after `InstanceID`.
 * The companion builds the SOAP request and reads the answers and faults.
 */
sealed class SoapAction(
    /** The action's name in the service, e.g. `SetAVTransportURI`. */
    val name: String,
    /** True for the actions of RenderingControl (volume), false for AVTransport. */
    val isRenderingControl: Boolean = false,
) {
    /** The arguments after `InstanceID`, in the order the service declares them. */
    open val arguments: List<Pair<String, String>> get() = emptyList()

    /** Whether the action takes `InstanceID`; ConnectionManager's GetProtocolInfo does not. */
    open val hasInstanceId: Boolean get() = true

    object Play : SoapAction("Play") {
        override val arguments get() = listOf("Speed" to "1")
    }

    object Pause : SoapAction("Pause")

    object Stop : SoapAction("Stop")

    /** Moves to [target] (`H:MM:SS`) in the seek [unit] (`ABS_TIME` or `REL_TIME`). */
    class Seek(val target: String, val unit: String) : SoapAction("Seek") {
        override val arguments get() = listOf("Unit" to unit, "Target" to target)
    }

    /** Sets the master volume to [level], 0 to 100. */
    class SetVolume(level: Int) : SoapAction("SetVolume", isRenderingControl = true) {
        val level: Int = level.coerceIn(0, 100)

        override val arguments get() = listOf("Channel" to "Master", "DesiredVolume" to level.toString())
    }

    object GetVolume : SoapAction("GetVolume", isRenderingControl = true) {
        override val arguments get() = listOf("Channel" to "Master")
    }

    /** Makes [uri], described by the DIDL-Lite [metadata], the renderer's current track. */
    class SetAvTransportUri(val uri: String, val metadata: String) : SoapAction("SetAVTransportURI") {
        override val arguments get() = listOf("CurrentURI" to uri, "CurrentURIMetaData" to metadata)
    }

    /** Hands [uri] to the renderer's next slot; an empty one empties it. */
    class SetNextAvTransportUri(val uri: String, val metadata: String) : SoapAction("SetNextAVTransportURI") {
        override val arguments get() = listOf("NextURI" to uri, "NextURIMetaData" to metadata)
    }

    object GetTransportInfo : SoapAction("GetTransportInfo")

    object GetPositionInfo : SoapAction("GetPositionInfo")

    /** The media the transport holds; its `CurrentURI` is the track the renderer is on. */
    object GetTrackUri : SoapAction("GetMediaInfo")

    /** ConnectionManager's list of the formats the renderer takes. */
    object GetProtocolInfo : SoapAction("GetProtocolInfo") {
        override val hasInstanceId get() = false
    }

    companion object {
        /** What the UPnP fault codes a renderer sends mean, in words for the person casting. */
        private val FAULTS = mapOf(
            401 to "The speaker does not know this command.",
            402 to "The speaker did not accept the values it was sent.",
            501 to "The speaker could not carry out the command.",
            701 to "The speaker cannot do that in its current state.",
            702 to "The speaker has nothing to play.",
            703 to "The speaker could not read the song.",
            704 to "The speaker cannot play this format.",
            705 to "The speaker is busy with something else.",
            706 to "The speaker could not write the media.",
            710 to "The speaker cannot seek this way.",
            711 to "The speaker cannot seek to that point.",
            712 to "The speaker does not offer this play mode.",
            714 to "The speaker does not take this type of file.",
            715 to "The song is in use elsewhere and the speaker cannot get it.",
            716 to "The speaker could not find the song at its address.",
            718 to "The speaker does not know this playback instance.",
        )

        /** The SOAP request for [action] on the service of [serviceType]. */
        fun envelope(serviceType: String, action: SoapAction): String =
            buildString {
                append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                append("<u:").append(action.name).append(" xmlns:u=\"").append(serviceType).append("\">")
                if (action.hasInstanceId) append("<InstanceID>0</InstanceID>")
                action.arguments.forEach { (name, value) ->
                    append('<').append(name).append('>').append(TrackMetadata.escape(value)).append("</").append(name).append('>')
                }
                append("</u:").append(action.name).append("></s:Body></s:Envelope>")
            }

        /** The headers the request carries besides its content type. */
        fun headers(serviceType: String, action: SoapAction): List<Pair<String, String>> =
            listOf("SOAPACTION" to "\"$serviceType#${action.name}\"")

        /** The UPnP `errorCode` of a fault answer; null when there is none. */
        fun faultCode(body: String): Int? = tagValue("errorCode", body)?.trim()?.toIntOrNull()

        /** What fault [code] means; null for no code or one without a standard meaning. */
        fun describeFault(code: Int?): String? = code?.let { FAULTS[it] }

        /**
         * The text of the first element named [tag] in [body], whatever its namespace prefix,
         * with XML entities resolved; empty for an empty element, null when there is none.
         */
        fun tagValue(tag: String, body: String): String? {
            val name = Regex.escape(tag)
            val match = Regex("""<(?:[\w.-]+:)?$name(?:\s[^>]*?)?(?:/>|>(.*?)</(?:[\w.-]+:)?$name\s*>)""", RegexOption.DOT_MATCHES_ALL)
                .find(body) ?: return null
            return unescape(match.groupValues[1])
        }

        fun parseVolume(body: String): Int? = tagValue("CurrentVolume", body)?.trim()?.toIntOrNull()

        /** The track URI of a GetMediaInfo answer (`CurrentURI`), or of a GetPositionInfo one. */
        fun parseTrackUri(body: String): String? =
            (tagValue("CurrentURI", body) ?: tagValue("TrackURI", body))?.trim()

        fun parseTransportInfo(body: String): TransportInfo? {
            val state = tagValue("CurrentTransportState", body)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return TransportInfo(state, tagValue("CurrentTransportStatus", body)?.trim(), tagValue("CurrentSpeed", body)?.trim())
        }

        /** Null when the answer holds none of the track URI, its duration and the position. */
        fun parsePositionInfo(body: String): PositionInfo? {
            val uri = tagValue("TrackURI", body)?.trim()?.takeIf { it.isNotEmpty() }
            val duration = SeekTime.parse(tagValue("TrackDuration", body))
            val position = SeekTime.parse(tagValue("RelTime", body)) ?: SeekTime.parse(tagValue("AbsTime", body))
            if (uri == null && duration == null && position == null) return null
            return PositionInfo(uri, duration, position)
        }

        /** The entries of the `Sink` list of a GetProtocolInfo answer. */
        fun protocols(body: String): Set<String> =
            tagValue("Sink", body).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

        private fun unescape(text: String): String =
            Regex("""&(#x[0-9a-fA-F]+|#\d+|lt|gt|quot|apos|amp);""").replace(text) { m ->
                when (val entity = m.groupValues[1]) {
                    "lt" -> "<"
                    "gt" -> ">"
                    "quot" -> "\""
                    "apos" -> "'"
                    "amp" -> "&"
                    else -> {
                        val code = if (entity.startsWith("#x")) entity.drop(2).toInt(16) else entity.drop(1).toInt()
                        String(Character.toChars(code))
                    }
                }
            }
    }
}
