package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AudioFileInfo
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.ScanOutcome
import app.renlevo.android.model.librarydoctor.StandardKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The checks' rules, and the counts of the last check: [Status.count] albums named, of
 * [Status.checked] songs, [Status.notFound] not found in the music folder, [Status.unreadable]
 * in files that could not be read.
 */
class CheckService {
    data class Status(val count: Int = 0, val checked: Int = 0, val notFound: Int = 0, val unreadable: Int = 0)

    private val mutableStatus = MutableStateFlow(Status())
    val status: StateFlow<Status> = mutableStatus.asStateFlow()

    /** Every finding of every check over [tracks] and what [scan] read of their files. */
    fun findings(tracks: List<Track>, scan: LibraryScanner.ScanResult): List<LibraryDoctorFinding> {
        val read = tracks.mapNotNull { track -> (scan.outcomes[track.id] as? ScanOutcome.Ok)?.let { track to it.info } }
        return splitAlbums(read) + mixedCovers(read) + missingCovers(read, scan)
    }

    internal fun report(scan: LibraryScanner.ScanResult, count: Int) {
        val outcomes = scan.outcomes.values
        mutableStatus.value = Status(
            count = count,
            checked = outcomes.size,
            notFound = outcomes.count { it == ScanOutcome.Missing },
            unreadable = outcomes.count { it is ScanOutcome.Failed || it is ScanOutcome.Error },
        )
    }

    internal fun recount(count: Int) = mutableStatus.update { it.copy(count = count) }

    /**
     * SPLIT_ALBUMS: songs in one folder under one album name (ignoring case and spacing) that the
     * server lists under two or more albums.
     */
    private fun splitAlbums(read: List<Pair<Track, AudioFileInfo>>): List<LibraryDoctorFinding> =
        read.groupBy { (track, info) -> folderOf(info) to albumKey(track, info) }
            .values
            .filter { group -> group.mapNotNull { it.first.albumId }.distinct().size >= 2 }
            .map { group -> finding(LibraryDoctorCheck.SPLIT_ALBUMS, "split", group) }

    /**
     * MIXED_COVERS: songs of one server album whose embedded pictures differ, or of which some
     * carry a picture and some none.
     */
    private fun mixedCovers(read: List<Pair<Track, AudioFileInfo>>): List<LibraryDoctorFinding> =
        read.filter { it.first.albumId != null }
            .groupBy { it.first.albumId }
            .values
            .filter { group ->
                val pictures = group.map { it.second.pictureChecksum }
                pictures.any { it != null } && pictures.distinct().size > 1
            }
            .map { group -> finding(LibraryDoctorCheck.MIXED_COVERS, "covers", group) }

    /**
     * MISSING_COVER: an album's folder (its songs under one album name in one folder) with no
     * cover, folder or front image file.
     */
    private fun missingCovers(read: List<Pair<Track, AudioFileInfo>>, scan: LibraryScanner.ScanResult): List<LibraryDoctorFinding> {
        val withImage = scan.folderImages.map { it.filePath.substringBeforeLast('/', "") }.toSet()
        return read.groupBy { (track, info) -> folderOf(info) to albumKey(track, info) }
            .filterKeys { (folder, _) -> folder !in withImage }
            .values
            .map { group -> finding(LibraryDoctorCheck.MISSING_COVER, "cover-file", group) }
    }

    private fun finding(check: LibraryDoctorCheck, prefix: String, group: List<Pair<Track, AudioFileInfo>>): LibraryDoctorFinding {
        val albumIds = group.mapNotNull { it.first.albumId }.distinct()
        val folder = folderOf(group.first().second)
        val first = group.first().first
        return LibraryDoctorFinding(
            id = "$prefix:${albumIds.sorted().joinToString(",")}:$folder",
            check = check,
            name = majority(group.mapNotNull { (track, info) -> info.tags[StandardKey.ALBUM] ?: track.album }) ?: folder,
            artist = majority(
                group.mapNotNull { (track, info) ->
                    info.tags[StandardKey.ALBUM_ARTIST] ?: info.tags[StandardKey.ARTIST] ?: track.albumArtist ?: track.artist
                },
            ).orEmpty(),
            albumIds = albumIds,
            artistId = first.albumArtistId ?: first.artistId,
            trackIds = group.map { it.first.id },
            recordingIds = group.mapNotNull { it.first.musicBrainzId },
            folder = folder,
        )
    }

    private fun folderOf(info: AudioFileInfo): String = info.filePath.substringBeforeLast('/', "")

    private fun albumKey(track: Track, info: AudioFileInfo): String? =
        Normalizer.normalize(info.tags[StandardKey.ALBUM] ?: track.album)?.lowercase()

    companion object {
        /** The tags a server tells albums apart by, which a split album's songs must share. */
        val SPLIT_FIELDS: List<TagField> = listOf(
            TagField.ALBUM, TagField.ALBUM_ARTIST, TagField.YEAR, TagField.RELEASE_DATE,
            TagField.MUSICBRAINZ_ALBUM_ID, TagField.ALBUM_VERSION, TagField.COMPILATION,
        )

        /** The scan's key of [field], by its stored name. */
        fun keyOf(field: TagField): StandardKey {
            val name = TagField.serializer().descriptor.getElementName(field.ordinal)
            return StandardKey.entries.first { it.key == name }
        }

        /** The most common of [values]; among equally common ones the first seen; null when empty. */
        fun <T> majority(values: List<T>): T? =
            values.groupingBy { it }.eachCount().entries.maxByOrNull { it.value }?.key

        /**
         * The value each split-album field should have in all of [infos], for the fields whose
         * values differ. A field that may be removed takes the most common value, absence
         * included (null: remove it); any other field the most common value among the songs that
         * have one. Values are compared as [Normalizer] sees them; the target keeps the spelling
         * of the first song that has it.
         */
        fun splitTargets(infos: List<AudioFileInfo>): Map<TagField, String?> {
            val targets = LinkedHashMap<TagField, String?>()
            for (field in SPLIT_FIELDS) {
                val key = keyOf(field)
                val raw = infos.map { it.tags[key] }
                val normalized = raw.map { Normalizer.normalize(it) }
                if (normalized.distinct().size <= 1) continue
                val target = if (field in TagField.clearable) {
                    majority(normalized)
                } else {
                    majority(normalized.filterNotNull()) ?: continue
                }
                targets[field] = target?.let { raw[normalized.indexOf(it)] }
            }
            return targets
        }
    }
}
