package app.renlevo.android.model

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Pages about an artist or a song on Last.fm and ListenBrainz, opened in the browser. */
object ExternalLinks {
    /**
     * The Last.fm page of [artist], or of its song [title] when one is given; null without an
     * artist name.
     */
    fun lastFmUrl(artist: String?, title: String? = null): String? {
        val name = artist?.takeIf { it.isNotBlank() } ?: return null
        val base = "https://www.last.fm/music/" + pathPart(name)
        return if (title.isNullOrBlank()) base else base + "/_/" + pathPart(title)
    }

    /**
     * The ListenBrainz page of the artist with MusicBrainz id [artistMbid]; without one, the
     * ListenBrainz search for [artist]. Null when neither is known.
     */
    fun listenBrainzUrl(artistMbid: String?, artist: String?): String? = when {
        !artistMbid.isNullOrBlank() -> "https://listenbrainz.org/artist/$artistMbid/"
        !artist.isNullOrBlank() -> "https://listenbrainz.org/search/?search_type=artist&search_term=" + queryPart(artist)
        else -> null
    }

    // Last.fm writes spaces in a path as "+", and so a literal "+" as "%2B".
    private fun pathPart(text: String): String = URLEncoder.encode(text.trim(), StandardCharsets.UTF_8)

    private fun queryPart(text: String): String = URLEncoder.encode(text.trim(), StandardCharsets.UTF_8)
}

/** Pages on musicbrainz.org for the MusicBrainz ids the server reports. */
object MusicBrainzLinks {
    const val ARTIST = "artist"
    const val RELEASE = "release"
    const val RECORDING = "recording"

    /** The page of the [entity] (ARTIST, RELEASE, RECORDING) with id [mbid]; null without an id. */
    fun urlFor(entity: String, mbid: String?): String? =
        mbid?.trim()?.takeIf { it.isNotEmpty() }?.let { "https://musicbrainz.org/$entity/$it" }
}
