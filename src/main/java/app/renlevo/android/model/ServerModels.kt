package app.renlevo.android.model

import java.time.OffsetDateTime
import kotlinx.serialization.Serializable

data class OpenSubsonicExtension(val name: String, val versions: List<Int>) {
    val versionsLabel: String get() = versions.joinToString(", ")
}

/** What the server says about itself. */
data class ServerInfo(
    val type: String?,
    val version: String?,
    val protocolVersion: String?,
    val openSubsonic: Boolean,
    val extensions: List<OpenSubsonicExtension>,
)

/** A library scan's state; [elapsedTime] in seconds. */
data class ScanStatus(
    val scanning: Boolean,
    val count: Long?,
    val folderCount: Long?,
    val lastScan: String?,
    val scanType: String?,
    val elapsedTime: Double?,
    /** Share of the scan done, when the server tells it. */
    val progressPercent: Int? = null,
) {
    val lastScanSeconds: Double? get() = elapsedTime
}

/** The play queue saved on the server. [changed] in epoch milliseconds. */
data class PlayQueue(
    val ids: List<String>,
    val tracks: List<Track>,
    val current: String?,
    val position: Long,
    val changed: Long?,
    val changedBy: String?,
)

/** One entry of "who is playing what" on the server. */
data class SelectionState(
    val track: Track,
    val username: String,
    val minutesAgo: Int,
    val playerId: String?,
    val playerName: String?,
    val positionMillis: Long?,
    val status: String?,
)

enum class JukeboxAction {
    GET,
    STATUS,
    SET,
    START,
    STOP,
    SKIP,
    ADD,
    CLEAR,
    REMOVE,
    SHUFFLE,
    SET_GAIN;

    /** The `action` value the server reads. */
    fun queryValue(): String = when (this) {
        SET_GAIN -> "setGain"
        else -> name.lowercase()
    }
}

data class JukeboxState(
    val currentIndex: Int,
    val playing: Boolean,
    val gain: Float,
    val positionSeconds: Int,
    val playlist: List<Track> = emptyList(),
)

/** The quality songs are streamed or downloaded at; null bit rate and format mean the file as it is. */
@Serializable
enum class AudioQuality(val label: String, private val bitRate: Int?, private val formatName: String?) {
    ORIGINAL("Original", null, null),
    KBPS_320("320 kbps", 320, "mp3"),
    KBPS_256("256 kbps", 256, "mp3"),
    KBPS_192("192 kbps", 192, "mp3"),
    KBPS_128("128 kbps", 128, "mp3"),
    KBPS_96("96 kbps", 96, "mp3");

    fun maxBitRate(): Int? = bitRate

    fun format(): String? = formatName
}

/** The album lists getAlbumList2 serves; [key] is its `type`. */
enum class AlbumCategory(val key: String, val usesServerYearFilter: Boolean = false) {
    RANDOM("random"),
    NEWEST("newest"),
    STARRED("starred"),
    RECENT("recent"),
    FREQUENT("frequent"),
    ALPHABETICAL_BY_NAME("alphabeticalByName"),
    ALPHABETICAL_BY_ARTIST("alphabeticalByArtist"),
    ALPHABETICAL_BY_ARTIST_YEAR("alphabeticalByArtist"),
    BY_GENRE("byGenre"),
    BY_RELEASE_DATE("byYear", usesServerYearFilter = true),
}

object DateTimeParser {
    /** Epoch milliseconds of an ISO-8601 date-time, or null when it does not parse. */
    fun parseMillis(text: String): Long? =
        runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { java.time.Instant.parse(text).toEpochMilli() }.getOrNull()
}
