package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.DoctorState
import app.renlevo.android.api.librarydoctor.LibraryDoctorLookup
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AudioFileInfo
import app.renlevo.android.model.librarydoctor.CoverFetchResult
import app.renlevo.android.model.librarydoctor.CoverWriter
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import app.renlevo.android.model.librarydoctor.ScanOutcome
import app.renlevo.android.model.librarydoctor.StandardKey
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Whether a check runs, how far it got, and why the last one stopped short. */
data class LibraryDoctorState(
    val isRunning: Boolean = false,
    val progress: DoctorState? = null,
    val error: String? = null,
    val checkedAt: Long? = null,
)

/** The findings of the last check by album id, without the albums and artists left out. */
class IssueStore(private val ignored: () -> LibraryDoctorLookup = { LibraryDoctorLookup() }) {
    private var all: List<LibraryDoctorFinding> = emptyList()
    private val byAlbum = MutableStateFlow<Map<String, List<LibraryDoctorFinding>>>(emptyMap())

    val issues: StateFlow<Map<String, List<LibraryDoctorFinding>>> = byAlbum.asStateFlow()

    @Synchronized
    fun publish(findings: List<LibraryDoctorFinding>) {
        all = findings
        refresh()
    }

    /**
     * Filters the findings again: one naming an ignored album (any of a split album's) or made by
     * an ignored artist is left out.
     */
    @Synchronized
    fun refresh() {
        val lookup = ignored()
        byAlbum.value = all
            .filterNot { finding -> finding.albumIds.any(lookup::isIgnored) || finding.artistId?.let(lookup::isArtistIgnored) == true }
            .flatMap { finding -> finding.albumIds.map { it to finding } }
            .groupBy({ it.first }, { it.second })
    }

    /** Every finding shown, each once. */
    fun findings(): List<LibraryDoctorFinding> = issues.value.values.flatten().distinctBy { it.id }

    fun findingsFor(albumId: String): List<LibraryDoctorFinding> = issues.value[albumId].orEmpty()

    fun hasIssue(albumId: String): Boolean = findingsFor(albumId).isNotEmpty()

    companion object {
        fun hasIssues(issues: Map<String, List<LibraryDoctorFinding>>): Boolean = issues.values.any { it.isNotEmpty() }
    }
}

/**
 * Checks the songs of the server against their files in the music folder on this computer and
 * plans the fixes of what it finds. [folder] gives the chosen music folder (null while none is).
 */
class LibraryDoctor(
    private val folder: suspend () -> Path?,
    ignored: () -> LibraryDoctorLookup = { LibraryDoctorLookup() },
) {
    val issueStore = IssueStore(ignored)
    private val state = MutableStateFlow(LibraryDoctorState())
    val scanState: StateFlow<LibraryDoctorState> = state.asStateFlow()
    val service = CheckService()

    /** The songs and files the last check read; fixes are planned from them. */
    @Volatile
    var lastRun: CheckRun? = null
        private set

    class CheckRun(val root: Path, val tracks: Map<String, Track>, val scan: LibraryScanner.ScanResult) {
        fun info(trackId: String): AudioFileInfo? = (scan.outcomes[trackId] as? ScanOutcome.Ok)?.info
    }

    /**
     * Lists the songs of [source], reads their files under the music folder and runs every
     * check. False, with the reason in [scanState], when there is no folder, the server is still
     * scanning or reading fails.
     */
    suspend fun check(source: SongSource?): Boolean {
        state.value = LibraryDoctorState(isRunning = true, progress = DoctorState(DoctorState.Stage.READING_SONGS, 0, 0))
        return try {
            if (source == null) return fail("Sign in to a server first.")
            val root = folder() ?: return fail("Choose the music folder on this computer first.")
            if (!source.isLibraryReady()) return fail("Your server is still scanning its library. Check again when it is done.")
            val tracks = source.loadTracks(null)
            state.update { it.copy(progress = DoctorState(DoctorState.Stage.CHECKING_SONGS, 0, tracks.size)) }
            val scan = withContext(Dispatchers.IO) { LibraryScanner.scan(tracks, root, emptyMap()) }
            lastRun = CheckRun(root, tracks.associateBy { it.id }, scan)
            issueStore.publish(service.findings(tracks, scan))
            service.report(scan, issueStore.issues.value.size)
            state.value = LibraryDoctorState(checkedAt = System.currentTimeMillis())
            true
        } catch (e: CancellationException) {
            state.value = LibraryDoctorState()
            throw e
        } catch (e: Exception) {
            fail(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Filters the findings again after the ignore lists changed. */
    fun refresh() {
        issueStore.refresh()
        service.recount(issueStore.issues.value.size)
    }

    /** Forgets the last check (the folder changed). */
    fun clear() {
        lastRun = null
        issueStore.publish(emptyList())
        service.recount(0)
        state.value = LibraryDoctorState()
    }

    private fun fail(message: String): Boolean {
        state.value = LibraryDoctorState(error = message)
        return false
    }

    /**
     * The fixes for [finding], one review item per file or folder. A missing folder cover comes
     * from the album's embedded picture, else from [lookUpCover] (artist, album).
     */
    suspend fun plan(finding: LibraryDoctorFinding, lookUpCover: suspend (String, String) -> ByteArray?): List<ReviewItem> {
        val run = lastRun ?: return emptyList()
        return when (finding.check) {
            LibraryDoctorCheck.SPLIT_ALBUMS -> planSplit(finding, run)
            LibraryDoctorCheck.MIXED_COVERS -> planCovers(finding, run)
            LibraryDoctorCheck.MISSING_COVER -> listOf(planCoverFile(finding, run, lookUpCover))
        }
    }

    /** Writes [release]'s id as the MusicBrainz album id into every song of [finding] that lacks it. */
    fun planRelease(finding: LibraryDoctorFinding, release: LibraryDoctorRelease): List<ReviewItem> {
        val run = lastRun ?: return emptyList()
        return finding.trackIds.mapNotNull { trackId ->
            val info = run.info(trackId) ?: return@mapNotNull null
            val current = info.tags[StandardKey.MUSICBRAINZ_ALBUM_ID]
            if (Normalizer.normalize(current) == release.id) return@mapNotNull null
            tagItem(finding, run, trackId, mapOf(TagField.MUSICBRAINZ_ALBUM_ID to release.id), emptySet(), info)
        }
    }

    private fun planSplit(finding: LibraryDoctorFinding, run: CheckRun): List<ReviewItem> {
        val infos = finding.trackIds.mapNotNull { run.info(it) }
        val targets = CheckService.splitTargets(infos)
        return infos.mapNotNull { info ->
            val format = AudioFormat.valueOf(info.format.name)
            val changes = mutableMapOf<TagField, String>()
            val clearing = mutableSetOf<TagField>()
            for ((field, target) in targets) {
                if (!TagAccessor.isSupported(format, field)) continue
                val current = info.tags[CheckService.keyOf(field)]
                if (Normalizer.normalize(current) == Normalizer.normalize(target)) continue
                if (target == null) clearing += field else changes[field] = target
            }
            if (changes.isEmpty() && clearing.isEmpty()) null else tagItem(finding, run, info.trackId, changes, clearing, info)
        }
    }

    private fun tagItem(
        finding: LibraryDoctorFinding,
        run: CheckRun,
        trackId: String,
        changes: Map<TagField, String>,
        clearing: Set<TagField>,
        info: AudioFileInfo,
    ): ReviewItem {
        val old = (changes.keys + clearing).associateWith { info.tags[CheckService.keyOf(it)].orEmpty() }
        val details = changes.map { (field, value) -> "${field.displayLabel}: ${old[field].orEmpty().ifEmpty { "(none)" }} → $value" } +
            clearing.map { "${it.displayLabel}: ${old[it]} → (removed)" }
        val path = run.scan.paths.getValue(trackId)
        return ReviewItem(
            id = "${finding.id}/$trackId",
            title = run.tracks[trackId]?.title ?: path.fileName.toString(),
            album = finding.name,
            artist = finding.artist,
            details = details,
            fix = Fix.Tags(LibraryDoctorFileWrite(path, "", changes, clearing, old, null)),
        )
    }

    private fun planCovers(finding: LibraryDoctorFinding, run: CheckRun): List<ReviewItem> {
        val infos = finding.trackIds.mapNotNull { run.info(it) }
        val target = CheckService.majority(infos.map { it.pictureChecksum }.filterNotNull()) ?: return emptyList()
        val source = infos.first { it.pictureChecksum == target }
        val sourcePath = run.scan.paths.getValue(source.trackId)
        return infos.filter { it.pictureChecksum != target }.map { info ->
            val path = run.scan.paths.getValue(info.trackId)
            ReviewItem(
                id = "${finding.id}/${info.trackId}",
                title = run.tracks[info.trackId]?.title ?: path.fileName.toString(),
                album = finding.name,
                artist = finding.artist,
                details = listOf("Cover picture from “${sourcePath.fileName}”"),
                fix = Fix.Tags(LibraryDoctorFileWrite(path, "", emptyMap(), emptySet(), null, CoverSource.AudioFileSource(sourcePath))),
            )
        }
    }

    private suspend fun planCoverFile(
        finding: LibraryDoctorFinding,
        run: CheckRun,
        lookUpCover: suspend (String, String) -> ByteArray?,
    ): ReviewItem {
        val folder = run.root.resolve(finding.folder.orEmpty())
        val infos = finding.trackIds.mapNotNull { run.info(it) }
        val songNames = finding.trackIds.mapNotNull { run.scan.paths[it]?.fileName?.toString() }
        val embedded = CheckService.majority(infos.mapNotNull { it.pictureChecksum })
            ?.let { checksum -> infos.first { it.pictureChecksum == checksum } }
            ?.let { info -> withContext(Dispatchers.IO) { runCatching { TagEditor.readCoverArt(run.scan.paths.getValue(info.trackId)) }.getOrNull() } }
            ?.data
        val bytes = embedded ?: lookUpCover(finding.artist, finding.name)
        val name = bytes?.let { CoverWriter.imageExtension(it) }?.let { "cover.$it" }
        return ReviewItem(
            id = finding.id,
            title = finding.folder?.ifEmpty { null } ?: finding.name,
            album = finding.name,
            artist = finding.artist,
            details = listOf(if (embedded != null) "The songs' own cover picture" else "A cover found online"),
            fix = bytes?.let { Fix.CoverFile(folder, songNames, it) },
            skipReason = if (bytes == null) "No cover was found, in the songs or online." else null,
            imageFile = name?.let { folder.resolve(it).toString() },
        )
    }

    /** What a review item writes. */
    sealed class Fix {
        /** Tags and/or the embedded cover of one song file. */
        data class Tags(val write: LibraryDoctorFileWrite) : Fix()

        /** A new cover image file in an album folder that holds [songNames]. */
        class CoverFile(val folder: Path, val songNames: List<String>, val bytes: ByteArray) : Fix()

        /** A new .lrc file beside [audio]. */
        data class LyricsFile(val audio: Path, val text: String) : Fix()
    }

    /**
     * One fix in the review sheet: what it changes ([details]) and, once written, how it went.
     * [imageFile] and [lyricsFile] name the file the fix creates.
     */
    data class ReviewItem(
        val id: String,
        val title: String,
        val album: String?,
        val artist: String?,
        val details: List<String>,
        val fix: Fix?,
        val isWritten: Boolean = false,
        val error: String? = null,
        val skipReason: String? = null,
        val imageFile: String? = null,
        val lyricsFile: String? = null,
    ) {
        /** The heading the sheet groups items under: the album, and its artist when known. */
        fun groupKey(): String? = album?.let { name -> artist?.takeIf { it.isNotEmpty() }?.let { "$name · $it" } ?: name }
    }

    /** The review sheet: its items, whether they are grouped by album, and the write's progress. */
    data class LibraryDoctorUiState(
        val items: List<ReviewItem> = emptyList(),
        val grouped: Boolean = false,
        val preparing: Boolean = false,
        val writing: Boolean = false,
        val written: Boolean = false,
        val message: String? = null,
    )

    /** One check in the list of checks, with how many albums it named. */
    data class DoctorCheckItem(val check: LibraryDoctorCheck, val albums: Int) {
        fun title(): String = check.title

        fun detail(): String = when (albums) {
            0 -> "Nothing found."
            1 -> "1 album"
            else -> "$albums albums"
        }
    }

    /** How the cover lookup went. */
    sealed class FetchResult {
        class Success(val bytes: ByteArray) : FetchResult()
        object NotFound : FetchResult()
        data class Failed(val message: String) : FetchResult()
    }

    companion object {
        /**
         * Writes [item]'s fix under [correctionID], journaled in [journal] before the file
         * changes; the item comes back written, or with the error.
         */
        fun apply(item: ReviewItem, correctionID: String, journal: TagWriteJournal): ReviewItem {
            val fix = item.fix ?: return item
            return try {
                when (fix) {
                    is Fix.Tags -> LibraryDoctorWriter.write(fix.write.copy(correctionID = correctionID), journal)
                    is Fix.CoverFile -> CoverFileWriter.writeCoverFile(fix.folder, fix.bytes, fix.songNames, correctionID, journal)
                    is Fix.LyricsFile -> LyricsFiles.writeSidecarLyrics(
                        Paths.get(LyricsFiles.lyricsPathFor(fix.audio.toString())), fix.text, fix.audio, correctionID, journal,
                    )
                }
                item.copy(isWritten = true, error = null)
            } catch (e: Exception) {
                item.copy(isWritten = false, error = e.message ?: e.javaClass.simpleName)
            }
        }

        /**
         * Looks for a cover of [album] by [artist]: the releases musicbrainz.org finds for them,
         * then each one's front cover on the Cover Art Archive in the smallest size not under
         * [minimumSize], until one [isLargeEnough]. [delayAction] runs before every request.
         */
        suspend fun fetch(
            artist: String,
            album: String,
            minimumSize: Int,
            userAgent: String,
            fetcher: suspend (String, String) -> CoverFetchResult,
            delayAction: suspend () -> Unit,
            isLargeEnough: (ByteArray) -> Boolean,
            musicBrainzUrl: String = OnlineSources.musicBrainzUrl(),
            coverUrl: String = OnlineSources.coverUrl(),
        ): FetchResult {
            val search = "$musicBrainzUrl/ws/2/release/".toHttpUrl().newBuilder()
                .addQueryParameter("query", MusicBrainzSearch.releaseQuery(album, artist))
                .addQueryParameter("limit", "5").addQueryParameter("fmt", "json").build()
            val ids = try {
                delayAction()
                val answer = fetcher(search.toString(), userAgent)
                if (answer.code != 200) return FetchResult.Failed("musicbrainz.org answered HTTP ${answer.code}")
                releaseIds(answer.bytes.toString(Charsets.UTF_8))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return FetchResult.Failed(e.message ?: e.javaClass.simpleName)
            }
            val size = listOf(250, 500, 1200).firstOrNull { it >= minimumSize }?.let { "front-$it" } ?: "front"
            for (id in ids) {
                delayAction()
                val image = runCatching { fetcher("$coverUrl/release/$id/$size", userAgent) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull() ?: continue
                if (image.code == 200 && CoverWriter.imageExtension(image.bytes) != null && isLargeEnough(image.bytes)) {
                    return FetchResult.Success(image.bytes)
                }
            }
            return FetchResult.NotFound
        }

        /** The ids of the releases in a search answer that score at least 90, best first, at most 3. */
        private fun releaseIds(body: String): List<String> {
            val releases = (Json.parseToJsonElement(body) as? JsonObject)?.get("releases") as? JsonArray ?: return emptyList()
            return releases.mapNotNull { it as? JsonObject }
                .filter { ((it["score"] as? JsonPrimitive)?.intOrNull ?: 100) >= 90 }
                .mapNotNull { (it["id"] as? JsonPrimitive)?.contentOrNull }
                .take(3)
        }

        /** Takes the Library Doctor out of the sidebar and closes it. */
        fun hideLibraryDoctor(viewModel: LibraryDoctorViewModel) {
            viewModel.configStore.setBoolean(ServerConfigStore.SHOW_IN_SIDEBAR, false)
            viewModel.close()
        }
    }
}
