package app.renlevo.android.api.enrich

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer

/** A Last.fm failure: `{"error": 14, "message": "Unauthorized Token"}`. */
@Serializable
internal data class LfmError(val error: Int? = null, val message: String? = null)

@Serializable
internal data class LfmTokenResponse(val token: String = "")

/** The session a user's approval gives: their name and the key that signs their requests. */
@Serializable
internal data class LfmSession(val name: String = "", val key: String = "")

@Serializable
internal data class LfmSessionResponse(val session: LfmSession? = null)

/** An artist or album as lists give it: `{"name": ...}` or `{"#text": ...}`. */
@Serializable
internal data class LfmNamed(val name: String? = null, @SerialName("#text") val text: String? = null) {
    val label: String? get() = name?.takeIf { it.isNotBlank() } ?: text?.takeIf { it.isNotBlank() }
}

@Serializable
internal data class LfmDate(val uts: String? = null)

@Serializable
internal data class LfmTrackAttr(val nowplaying: String? = null)

/** A track in a similar, recent or loved list. */
@Serializable
internal data class LfmListTrack(
    val name: String = "",
    val artist: LfmNamed? = null,
    val album: LfmNamed? = null,
    val image: List<LfmImage> = emptyList(),
    val date: LfmDate? = null,
    @SerialName("@attr") val attr: LfmTrackAttr? = null,
)

/** Last.fm sends a list of one as a bare object; this reads both as a list. */
internal abstract class LfmOneOrMany<T>(item: KSerializer<T>) : JsonTransformingSerializer<List<T>>(ListSerializer(item)) {
    override fun transformDeserialize(element: JsonElement): JsonElement =
        if (element is JsonObject) JsonArray(listOf(element)) else element
}

internal object LfmTrackList : LfmOneOrMany<LfmListTrack>(LfmListTrack.serializer())

internal object LfmNamedList : LfmOneOrMany<LfmNamed>(LfmNamed.serializer())

@Serializable
internal data class LfmTrackPage(@Serializable(with = LfmTrackList::class) val track: List<LfmListTrack> = emptyList())

@Serializable
internal data class LfmSimilarResponse(val similartracks: LfmTrackPage? = null)

@Serializable
internal data class LfmRecentResponse(val recenttracks: LfmTrackPage? = null)

@Serializable
internal data class LfmLovedResponse(val lovedtracks: LfmTrackPage? = null)

/** album.getInfo; counts arrive as strings. */
@Serializable
internal data class LfmAlbum(
    val name: String = "",
    val artist: String = "",
    @SerialName("listeners") val listenerCount: String? = null,
    val playcount: String? = null,
    val image: List<LfmImage> = emptyList(),
) {
    /** How many people have listened to the album; null when Last.fm gives no number. */
    fun listeners(): Long? = listenerCount?.trim()?.toLongOrNull()
}

@Serializable
internal data class LfmAlbumResponse(val album: LfmAlbum? = null)

@Serializable
internal data class LfmBio(val summary: String? = null, val content: String? = null)

@Serializable
internal data class LfmSimilarArtists(@Serializable(with = LfmNamedList::class) val artist: List<LfmNamed> = emptyList())

/** artist.getInfo: the biography and similar artists. */
@Serializable
internal data class LfmArtist(
    val name: String = "",
    val bio: LfmBio? = null,
    val similar: LfmSimilarArtists? = null,
)

@Serializable
internal data class LfmArtistResponse(val artist: LfmArtist? = null)

/** The largest image's address, or empty when there is none. */
internal fun List<LfmImage>.largest(): String {
    val order = listOf("mega", "extralarge", "large", "medium", "small")
    return filter { it.url.isNotBlank() }
        .minByOrNull { order.indexOf(it.size).let { i -> if (i < 0) order.size else i } }
        ?.url.orEmpty()
}
