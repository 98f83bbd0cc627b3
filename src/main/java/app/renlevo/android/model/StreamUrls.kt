package app.renlevo.android.model

import java.net.URI

/**
 * Rewrites of a server stream URL (`.../rest/stream?id=...`): a transcoded stream names a
 * `format` other than `raw` or caps the bit rate; `timeOffset` starts a transcode at a second.
 */
object StreamUrls {
    /** True for a server stream URL that asks for a transcode. */
    fun isTranscoded(url: String?): Boolean {
        val params = streamParams(url) ?: return false
        val format = params["format"]
        val maxBitRate = params["maxBitRate"]?.toIntOrNull() ?: 0
        return (format != null && format != "raw") || maxBitRate > 0
    }

    /** The same song asked for untouched (`format=raw`, no bit rate cap, no offset); null for other URLs. */
    fun rawSource(url: String?): String? {
        if (streamParams(url) == null) return null
        return rewrite(url!!, drop = setOf("format", "maxBitRate", "timeOffset"), add = listOf("format" to "raw"))
    }

    /**
     * A transcoded stream started [positionMs] into the song (whole seconds, as the server takes
     * them); null when [url] is not a transcoded stream, since only a transcode can start there.
     */
    fun withOffset(url: String?, positionMs: Long): String? {
        if (!isTranscoded(url)) return null
        val seconds = (positionMs / 1000L).coerceAtLeast(0L)
        return rewrite(url!!, drop = setOf("timeOffset"), add = listOf("timeOffset" to seconds.toString()))
    }

    /** The query of a server stream URL, or null when [url] is not one. */
    private fun streamParams(url: String?): Map<String, String>? {
        val uri = url?.let { runCatching { URI(it) }.getOrNull() } ?: return null
        val path = uri.rawPath ?: return null
        if (!path.endsWith("/stream") && !path.endsWith("/stream.view")) return null
        val params = query(uri.rawQuery)
        return if (params.any { it.first == "id" }) params.toMap() else null
    }

    private fun query(raw: String?): List<Pair<String, String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map { it.substringBefore('=') to it.substringAfter('=', "") }

    private fun rewrite(url: String, drop: Set<String>, add: List<Pair<String, String>>): String {
        val uri = URI(url)
        val kept = query(uri.rawQuery).filter { it.first !in drop } + add
        val base = url.substringBefore('?')
        return base + "?" + kept.joinToString("&") { "${it.first}=${it.second}" }
    }
}
