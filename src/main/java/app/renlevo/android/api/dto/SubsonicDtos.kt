/*
 * Describes the JSON objects a Subsonic or OpenSubsonic server sends, for kotlinx.serialization to
 * decode. A body is read through the envelope for its status and error, and through one payload
 * class named for the key the call's result sits under, such as "album" or "playlists"; that
 * payload nests the list and item classes above it. Two custom serializers smooth over differences
 * between servers: NameListSerializer accepts names as plain strings or as objects, and
 * PlaylistEntriesSerializer keeps a playlist readable when some of its songs do not decode. Both
 * serializers work only with the Json format.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

// The objects found inside "subsonic-response". Every field has a default, so a server that
// leaves a key out still decodes.

@Serializable
data class SubsonicError(val code: Int = -1, val message: String? = null)

/**
 * The status, version and error fields of a response. The wrapper below defaults to an empty
 * envelope, so a body with no "subsonic-response" key decodes to status "failed" with a null
 * error, and reads as an error.
 */
@Serializable
data class SubsonicEnvelope(
    val status: String = "failed",
    val version: String? = null,
    val type: String? = null,
    val serverVersion: String? = null,
    val openSubsonic: Boolean = false,
    val error: SubsonicError? = null,
) {
    /**
     * Only the exact, case-sensitive string "ok" counts as success. A missing status falls back to
     * "failed".
     */
    fun isOk(): Boolean = status == "ok"

    /**
     * The plain negation of isOk, so any unknown status value counts as an error too.
     */
    val isError: Boolean get() = !isOk()
}

/** The whole body: the envelope under its "subsonic-response" key. */
@Serializable
data class SubsonicErrorResponseEnvelope(
    @SerialName("subsonic-response") val subsonicResponse: SubsonicEnvelope = SubsonicEnvelope(),
)

/**
 * OpenSubsonic sends genres and record labels as `[{"name": …}]`, older servers as plain strings;
 * both become a list of names.
 */
object NameListSerializer : JsonTransformingSerializer<List<String>>(ListSerializer(String.serializer())) {
    /**
     * Wraps a lone value in a one-element array, then keeps each primitive as it is and takes the
     * "name" of each object. For example, "Rock" becomes ["Rock"], and [{"name":"Rock"},"Pop"]
     * becomes ["Rock","Pop"]. An object with no "name", or one whose name is not a primitive, is
     * dropped rather than failing the decode.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement =
        JsonArray((element as? JsonArray ?: JsonArray(listOf(element))).mapNotNull {
            (if (it is JsonObject) it["name"] else it) as? JsonPrimitive
        })
}

/**
 * Each part is nullable, so a date given only as a year decodes with month and day null.
 */
@Serializable
data class OpenSubsonicDateDto(val year: Int? = null, val month: Int? = null, val day: Int? = null)

/**
 * A missing name reads as an empty string, and a missing id as null.
 */
@Serializable
data class ArtistRefDto(val id: String? = null, val name: String = "")

/**
 * A contributor names a person either directly through name or through an artist reference. Either
 * one, or both, may be null.
 */
@Serializable
data class ContributorDto(val role: String = "", val name: String? = null, val artist: ArtistRefDto? = null)

/**
 * Each gain and peak is null when the server leaves it out, so a caller can tell "absent" apart
 * from zero.
 */
@Serializable
data class ReplayGainDto(val trackGain: Float? = null, val albumGain: Float? = null, val trackPeak: Float? = null)

/**
 * The roles list stays empty on servers that send none. The starred value is kept as the raw
 * string the server sends.
 */
@Serializable
data class ArtistDto(
    val id: String = "",
    val name: String = "",
    val albumCount: Int? = null,
    val songCount: Int? = null,
    val coverArt: String? = null,
    val starred: String? = null,
    val musicBrainzId: String? = null,
    val sortName: String? = null,
    val userRating: Int? = null,
    val roles: List<String> = emptyList(),
)

/**
 * The same artist fields, plus the artist's albums. The sortName field is not read here.
 */
@Serializable
data class ArtistWithAlbumsDto(
    val id: String = "",
    val name: String = "",
    val albumCount: Int? = null,
    val songCount: Int? = null,
    val coverArt: String? = null,
    val starred: String? = null,
    val musicBrainzId: String? = null,
    val userRating: Int? = null,
    val roles: List<String> = emptyList(),
    val album: List<AlbumDto> = emptyList(),
)

/**
 * Both the single genre string and the genres list are decoded; the list goes through
 * NameListSerializer. Most of the later fields are OpenSubsonic additions, and on older servers
 * they keep their defaults.
 */
@Serializable
data class TrackDto(
    val id: String = "",
    val title: String = "",
    val album: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val track: Int? = null,
    val discNumber: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    @Serializable(with = NameListSerializer::class) val genres: List<String> = emptyList(),
    val albumArtists: List<ArtistRefDto> = emptyList(),
    val duration: Int? = null,
    val bitRate: Int? = null,
    val contentType: String? = null,
    val suffix: String? = null,
    val size: Long? = null,
    val playCount: Int? = null,
    val played: String? = null,
    val starred: String? = null,
    val userRating: Int? = null,
    val created: String? = null,
    val work: String? = null,
    val works: List<String> = emptyList(),
    val movementNumber: Int? = null,
    val movements: List<String> = emptyList(),
    val groupings: List<String> = emptyList(),
    val replayGain: ReplayGainDto? = null,
    val bpm: Int? = null,
    val samplingRate: Int? = null,
    val bitDepth: Int? = null,
    val channelCount: Int? = null,
    val isrc: List<String> = emptyList(),
    val originalReleaseDate: OpenSubsonicDateDto? = null,
    val artists: List<ArtistRefDto> = emptyList(),
    val contributors: List<ContributorDto> = emptyList(),
    val displayComposer: String? = null,
    val comment: String? = null,
    val moods: List<String> = emptyList(),
    val musicBrainzId: String? = null,
    val path: String? = null,
    val explicitStatus: String? = null,
)

/**
 * The song list is filled only by responses that include the album's tracks; album listings leave
 * it empty.
 */
@Serializable
data class AlbumDto(
    val id: String = "",
    val name: String = "",
    val artist: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val year: Int? = null,
    val originalReleaseDate: OpenSubsonicDateDto? = null,
    val releaseDate: OpenSubsonicDateDto? = null,
    val version: String? = null,
    val genre: String? = null,
    val songCount: Int? = null,
    val duration: Int? = null,
    val playCount: Int? = null,
    val played: String? = null,
    val created: String? = null,
    val starred: String? = null,
    val userRating: Int? = null,
    val sortName: String? = null,
    val artists: List<ArtistRefDto> = emptyList(),
    val releaseTypes: List<String> = emptyList(),
    val moods: List<String> = emptyList(),
    @Serializable(with = NameListSerializer::class) val genres: List<String> = emptyList(),
    @Serializable(with = NameListSerializer::class) val recordLabels: List<String> = emptyList(),
    val explicitStatus: String? = null,
    val isCompilation: Boolean? = null,
    val musicBrainzId: String? = null,
    val song: List<TrackDto> = emptyList(),
)

/**
 * One entry of a folder listing. It may be a subfolder or a song, and a child with no isDir key is
 * taken as a song.
 */
@Serializable
data class DirectoryChildDto(
    val id: String = "",
    val title: String = "",
    val isDir: Boolean = false,
    val album: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val track: Int? = null,
    val discNumber: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    val duration: Int? = null,
    val bitRate: Int? = null,
    val contentType: String? = null,
    val suffix: String? = null,
    val size: Long? = null,
    val playCount: Int? = null,
    val starred: String? = null,
    val userRating: Int? = null,
    val bpm: Int? = null,
    val samplingRate: Int? = null,
    val bitDepth: Int? = null,
    val channelCount: Int? = null,
    val isrc: List<String> = emptyList(),
    val originalReleaseDate: OpenSubsonicDateDto? = null,
    val explicitStatus: String? = null,
)

/** A playlist's songs; an entry that does not decode is skipped and counted. */
@Serializable(with = PlaylistEntriesSerializer::class)
data class PlaylistEntries(val items: List<TrackDto> = emptyList(), val undecodableCount: Int = 0)

/**
 * Decodes a playlist's "entry" array one element at a time, so a single malformed song does not
 * fail the whole playlist.
 */
object PlaylistEntriesSerializer : KSerializer<PlaylistEntries> {
    private val list = ListSerializer(TrackDto.serializer())
    // Uses the list's descriptor, so the format sees a plain list of TrackDto.
    override val descriptor: SerialDescriptor = list.descriptor

    override fun deserialize(decoder: Decoder): PlaylistEntries {
        // Casts the decoder to JsonDecoder, which holds only under the Json format; any other
        // format throws ClassCastException here. The Json instance is reused so each entry decodes
        // with the same settings.
        val json = (decoder as JsonDecoder).json
        // Anything other than an array, such as a missing or non-list value, gives an empty
        // playlist. Each element that throws while decoding becomes null, and its position in the
        // list is kept.
        val decoded = (decoder.decodeJsonElement() as? JsonArray).orEmpty()
            .map { runCatching { json.decodeFromJsonElement(TrackDto.serializer(), it) }.getOrNull() }
        // Order is kept. For example, five entries with the second and fourth unreadable give
        // items [1, 3, 5] and an undecodableCount of 2.
        return PlaylistEntries(decoded.filterNotNull(), decoded.count { it == null })
    }

    // Writes only the items. The count is not encoded, so a value that is encoded and decoded
    // again comes back with undecodableCount 0.
    override fun serialize(encoder: Encoder, value: PlaylistEntries) = list.serialize(encoder, value.items)
}

/**
 * The JSON key "public" maps to isPublic. The entry field defaults to empty, so listings that
 * carry no songs still decode.
 */
@Serializable
data class PlaylistDto(
    val id: String = "",
    val name: String = "",
    val comment: String? = null,
    val owner: String? = null,
    val songCount: Int? = null,
    val duration: Int? = null,
    @SerialName("public") val isPublic: Boolean? = null,
    val created: String? = null,
    val changed: String? = null,
    val coverArt: String? = null,
    val readonly: Boolean? = null,
    val entry: PlaylistEntries = PlaylistEntries(),
)

@Serializable
data class GenreDto(val value: String = "", val albumCount: Int? = null, val songCount: Int? = null)

/**
 * The JSON key "id" maps to stationId. A missing streamUrl reads as an empty string.
 */
@Serializable
data class RadioStationDto(
    @SerialName("id") val stationId: String = "",
    val name: String = "",
    val streamUrl: String = "",
    val homePageUrl: String? = null,
    val coverArt: String? = null,
)

@Serializable
data class CueDto(
    val start: Int = 0,
    val end: Int? = null,
    val byteStart: Int? = null,
    val byteEnd: Int? = null,
    val value: String = "",
)

@Serializable
data class LyricsLineDto(
    val start: Long? = null,
    val end: Long? = null,
    val value: String = "",
    val cue: List<CueDto> = emptyList(),
)

/**
 * A missing index reads as -1, which no list position uses.
 */
@Serializable
data class CueLineDto(
    val index: Int = -1,
    val start: Long? = null,
    val end: Long? = null,
    val value: String = "",
    val cue: List<CueDto> = emptyList(),
)

/**
 * A missing synced flag reads as unsynced. The offset is null when none is given.
 */
@Serializable
data class StructuredLyricsDto(
    val kind: String? = null,
    val synced: Boolean = false,
    val displayTitle: String? = null,
    val displayArtist: String? = null,
    val offset: Int? = null,
    val line: List<LyricsLineDto> = emptyList(),
    val cueLine: List<CueLineDto> = emptyList(),
)

@Serializable
data class LyricsDto(val value: String? = null, val title: String? = null, val artist: String? = null)

/**
 * A missing username reads as an empty string, and all of the playback details are nullable.
 */
@Serializable
data class NowPlayingEntryDto(
    val id: String = "",
    val title: String = "",
    val album: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val duration: Int? = null,
    val username: String = "",
    val minutesAgo: Int? = null,
    val playerId: String? = null,
    val playerName: String? = null,
    val positionMs: Long? = null,
    val state: String? = null,
)

/**
 * A missing currentIndex reads as -1, which no list position uses, and a missing gain reads as 1.
 */
@Serializable
data class JukeboxStatusDto(
    val currentIndex: Int = -1,
    val playing: Boolean = false,
    val gain: Float = 1f,
    val position: Int = 0,
    val entry: List<TrackDto> = emptyList(),
)

// ---- Payloads ----

@Serializable
data class ExtensionDto(val name: String = "", val versions: List<Int> = emptyList())

@Serializable
data class OpenSubsonicExtensionsPayload(val openSubsonicExtensions: List<ExtensionDto> = emptyList())

@Serializable
data class TokenInfoDto(val username: String? = null)

/**
 * The tokenInfo field is null when the key is absent, so callers must check it before reading the
 * username.
 */
@Serializable
data class TokenInfoPayload(val tokenInfo: TokenInfoDto? = null)

/**
 * A missing adminRole reads as false.
 */
@Serializable
data class UserDto(val username: String = "", val adminRole: Boolean = false)

@Serializable
data class UserPayload(val user: UserDto = UserDto())

/**
 * A missing scanning flag reads as not scanning.
 */
@Serializable
data class ScanStatusDto(
    val scanning: Boolean = false,
    val count: Long? = null,
    val folderCount: Long? = null,
    val lastScan: String? = null,
    val scanType: String? = null,
    val elapsedTime: Long? = null,
)

@Serializable
data class ScanStatusPayload(val scanStatus: ScanStatusDto = ScanStatusDto())

@Serializable
data class MusicFolderDto(val id: String = "", val name: String = "")

@Serializable
data class MusicFoldersDto(val musicFolder: List<MusicFolderDto> = emptyList())

@Serializable
data class MusicFoldersPayload(val musicFolders: MusicFoldersDto = MusicFoldersDto())

@Serializable
data class ArtistIndexDto(val artist: List<ArtistDto> = emptyList())

/**
 * This one shape is shared by the "indexes" and "artists" responses, through the two payload
 * classes below.
 */
@Serializable
data class ArtistIndexesDto(val index: List<ArtistIndexDto> = emptyList())

@Serializable
data class IndexesPayload(val indexes: ArtistIndexesDto = ArtistIndexesDto())

@Serializable
data class ArtistsPayload(val artists: ArtistIndexesDto = ArtistIndexesDto())

@Serializable
data class ArtistPayload(val artist: ArtistWithAlbumsDto = ArtistWithAlbumsDto())

@Serializable
data class DirectoryDto(val child: List<DirectoryChildDto> = emptyList())

@Serializable
data class DirectoryPayload(val directory: DirectoryDto = DirectoryDto())

@Serializable
data class AlbumListDto(val album: List<AlbumDto> = emptyList())

@Serializable
data class AlbumList2Payload(val albumList2: AlbumListDto = AlbumListDto())

@Serializable
data class AlbumPayload(val album: AlbumDto = AlbumDto())

@Serializable
data class SongListDto(val song: List<TrackDto> = emptyList())

@Serializable
data class TopSongsPayload(val topSongs: SongListDto = SongListDto())

@Serializable
data class SongPayload(val song: TrackDto = TrackDto())

@Serializable
data class GenreListDto(val genre: List<GenreDto> = emptyList())

@Serializable
data class GenresPayload(val genres: GenreListDto = GenreListDto())

@Serializable
data class SongsByGenrePayload(val songsByGenre: SongListDto = SongListDto())

@Serializable
data class SearchResultDto(
    val artist: List<ArtistDto> = emptyList(),
    val album: List<AlbumDto> = emptyList(),
    val song: List<TrackDto> = emptyList(),
)

/**
 * Starred2Payload and SearchResult3Payload wrap the same artist, album and song lists under
 * different keys.
 */
@Serializable
data class Starred2Payload(val starred2: SearchResultDto = SearchResultDto())

@Serializable
data class SearchResult3Payload(val searchResult3: SearchResultDto = SearchResultDto())

@Serializable
data class RandomSongsPayload(val randomSongs: SongListDto = SongListDto())

@Serializable
data class SimilarSongs2Payload(val similarSongs2: SongListDto = SongListDto())

@Serializable
data class ArtistInfoDto(
    val biography: String? = null,
    val musicBrainzId: String? = null,
    val lastFmUrl: String? = null,
    val smallImageUrl: String? = null,
    val mediumImageUrl: String? = null,
    val largeImageUrl: String? = null,
    val similarArtist: List<ArtistDto> = emptyList(),
    val notes: String? = null,
)

@Serializable
data class ArtistInfo2Payload(val artistInfo2: ArtistInfoDto = ArtistInfoDto())

/**
 * The album info is read into ArtistInfoDto under the key "albumInfo". Fields the answer does not
 * carry keep their defaults.
 */
@Serializable
data class AlbumInfo2Payload(val albumInfo: ArtistInfoDto = ArtistInfoDto())

@Serializable
data class PlaylistListDto(val playlist: List<PlaylistDto> = emptyList())

@Serializable
data class PlaylistsPayload(val playlists: PlaylistListDto = PlaylistListDto())

@Serializable
data class PlaylistPayload(val playlist: PlaylistDto = PlaylistDto())

/**
 * Position and current are nullable, so an empty saved queue decodes with both null.
 */
@Serializable
data class PlayQueueDto(
    val entry: List<TrackDto> = emptyList(),
    val current: String? = null,
    val position: Long? = null,
    val changed: String? = null,
    val changedBy: String? = null,
)

@Serializable
data class PlayQueuePayload(val playQueue: PlayQueueDto = PlayQueueDto())

@Serializable
data class NowPlayingDto(val entry: List<NowPlayingEntryDto> = emptyList())

@Serializable
data class NowPlayingPayload(val nowPlaying: NowPlayingDto = NowPlayingDto())

@Serializable
data class ShareDto(val id: String = "", val url: String = "", val description: String? = null)

@Serializable
data class ShareListDto(val share: List<ShareDto> = emptyList())

@Serializable
data class SharesPayload(val shares: ShareListDto = ShareListDto())

@Serializable
data class RadioStationListDto(val internetRadioStation: List<RadioStationDto> = emptyList())

@Serializable
data class InternetRadioPayload(val internetRadioStations: RadioStationListDto = RadioStationListDto())

/**
 * Each field is null when its key is absent; a response fills whichever of the two it carries.
 */
@Serializable
data class JukeboxPayload(val jukeboxStatus: JukeboxStatusDto? = null, val jukeboxPlaylist: JukeboxStatusDto? = null)

@Serializable
data class LyricsListDto(val structuredLyrics: List<StructuredLyricsDto> = emptyList())

/**
 * Holds the structured lyrics list. An answer without the key gives an empty list.
 */
@Serializable
data class LyricsListPayload(val lyricsList: LyricsListDto = LyricsListDto())

/**
 * Holds the plain lyrics answer, with every part nullable.
 */
@Serializable
data class LyricsPayload(val lyrics: LyricsDto = LyricsDto())
