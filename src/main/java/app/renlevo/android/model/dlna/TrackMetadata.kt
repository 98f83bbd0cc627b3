package app.renlevo.android.model.dlna

import app.renlevo.android.model.Track

/** The DIDL-Lite description of a track that goes with its URI to a renderer. */
object TrackMetadata {
    /** Stream formats a transcoding server names in the URL's `format` parameter, by MIME type. */
    private val FORMAT_TYPES = mapOf(
        "mp3" to "audio/mpeg",
        "aac" to "audio/aac",
        "m4a" to "audio/mp4",
        "ogg" to "audio/ogg",
        "oga" to "audio/ogg",
        "opus" to "audio/ogg",
        "flac" to "audio/flac",
        "wav" to "audio/wav",
    )

    /**
     * One `musicTrack` item: title, artist, album, cover, and the resource at [contentUrl] with
     * its duration. A blank [coverUrl] leaves the cover out; [subtitleUrl], when there is one, is
     * offered as an SRT caption, the way televisions look for it.
     */
    fun build(track: Track, contentUrl: String, coverUrl: String, subtitleUrl: String?): String {
        val artist = track.artist?.takeIf { it.isNotBlank() }
        val duration = track.duration?.takeIf { it > 0 }?.let { " duration=\"${SeekTime.format(it.toDouble())}.000\"" }.orEmpty()
        return buildString {
            append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
            append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
            append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"")
            append(" xmlns:sec=\"http://www.sec.co.kr/\">")
            append("<item id=\"").append(escape(track.id)).append("\" parentID=\"0\" restricted=\"1\">")
            append("<dc:title>").append(escape(track.title)).append("</dc:title>")
            artist?.let {
                append("<dc:creator>").append(escape(it)).append("</dc:creator>")
                append("<upnp:artist>").append(escape(it)).append("</upnp:artist>")
            }
            track.album?.takeIf { it.isNotBlank() }?.let { append("<upnp:album>").append(escape(it)).append("</upnp:album>") }
            track.genre?.takeIf { it.isNotBlank() }?.let { append("<upnp:genre>").append(escape(it)).append("</upnp:genre>") }
            track.trackNumber?.let { append("<upnp:originalTrackNumber>").append(it).append("</upnp:originalTrackNumber>") }
            if (coverUrl.isNotBlank()) append("<upnp:albumArtURI>").append(escape(coverUrl)).append("</upnp:albumArtURI>")
            append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>")
            append("<res protocolInfo=\"http-get:*:").append(mimeType(track, contentUrl)).append(":*\"").append(duration).append(">")
            append(escape(contentUrl)).append("</res>")
            subtitleUrl?.let {
                append("<res protocolInfo=\"http-get:*:text/srt:*\">").append(escape(it)).append("</res>")
                append("<sec:CaptionInfoEx sec:type=\"srt\">").append(escape(it)).append("</sec:CaptionInfoEx>")
            }
            append("</item></DIDL-Lite>")
        }
    }

    /**
     * The MIME type of what [contentUrl] serves: the format a transcoding URL asks for, else the
     * track's own type, else any.
     */
    fun mimeType(track: Track, contentUrl: String): String {
        val format = Regex("""[?&]format=([^&#]+)""").find(contentUrl)?.groupValues?.get(1)?.lowercase()
        return FORMAT_TYPES[format]
            ?: track.contentType?.takeIf { it.isNotBlank() }
            ?: FORMAT_TYPES[track.suffix?.lowercase()]
            ?: "*"
    }

    /** [text] safe inside XML text and attribute values. */
    fun escape(text: String): String =
        buildString(text.length) {
            text.forEach { c ->
                when (c) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&apos;")
                    else -> append(c)
                }
            }
        }
}
