package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.librarydoctor.DoctorState
import app.renlevo.android.api.librarydoctor.LibraryDoctorSource
import app.renlevo.android.api.librarydoctor.LibraryDoctorSummary
import app.renlevo.android.api.librarydoctor.LyricsSource
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorPolicy
import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import app.renlevo.android.model.librarydoctor.LibraryDoctorRow
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * What the Library Doctor screens and the sidebar read and call: the music folder of the server
 * signed in to, the checks and their findings, the review sheet and the writes, missing lyrics,
 * the MusicBrainz lookup, the ignore lists, the options and the journal's history with undo.
 *
 * Writing into files passes [LibraryDoctorGate] for [platform]; the checks and the report are free.
 */
class LibraryDoctorViewModel(
    private val scope: CoroutineScope,
    private val serverUrl: () -> String?,
    private val songSources: () -> SongSource?,
    private val lyricsSources: () -> LyricsSource?,
    private val online: OnlineSources,
    val configStore: ServerConfigStore,
    private val journal: TagWriteJournal,
    private val platform: String? = System.getProperty("os.name"),
) {
    /** The music folder chosen for the server signed in to; the findings made in another are forgotten. */
    val repository: LibraryRepository = LibraryRepository(configStore) { forgetFindings() }

    val ignores: IgnoreList = IgnoreList(configStore) { doctor.refresh() }

    val doctor = LibraryDoctor(folder = { repository.resolveDirectory() }, ignored = { ignores.state.value })

    val writeGate = WriteGate()

    /** MusicBrainz release lookups by finding id. */
    val lookups = LookupService { online.musicBrainz() }

    private val uiState = MutableStateFlow(LibraryDoctorUi())
    private val reviewState = MutableStateFlow(LibraryDoctor.LibraryDoctorUiState())
    private val lyricsState = MutableStateFlow<DoctorState?>(null)
    private val lyricsResult = MutableStateFlow<LibraryDoctorSummary?>(null)
    private val runs = MutableStateFlow<List<JournalRun>>(emptyList())
    private val restored = MutableStateFlow<List<TagWriteRestoreResult>>(emptyList())
    private var lyricsJob: Job? = null

    /** Which screen shows and what it is focused on. */
    val ui: StateFlow<LibraryDoctorUi> = uiState.asStateFlow()

    /** The review sheet. */
    val review: StateFlow<LibraryDoctor.LibraryDoctorUiState> = reviewState.asStateFlow()

    /** How far a lyrics run got; null while none runs. */
    val lyricsProgress: StateFlow<DoctorState?> = lyricsState.asStateFlow()

    /** The counts of the last lyrics run. */
    val lyricsSummary: StateFlow<LibraryDoctorSummary?> = lyricsResult.asStateFlow()

    /** The write runs in the journal, newest first. */
    val history: StateFlow<List<JournalRun>> = runs.asStateFlow()

    /** How the last undo went, per file. */
    val restoreResults: StateFlow<List<TagWriteRestoreResult>> = restored.asStateFlow()

    /** The checks with how many albums each named. */
    val checkItems: StateFlow<List<LibraryDoctor.DoctorCheckItem>> = doctor.issueStore.issues
        .map { issues -> LibraryDoctorCheck.entries.map { check -> LibraryDoctor.DoctorCheckItem(check, issues.count { (_, found) -> found.any { it.check == check } }) } }
        .stateIn(scope, SharingStarted.Eagerly, LibraryDoctorCheck.entries.map { LibraryDoctor.DoctorCheckItem(it, 0) })

    /** Album-page notes show: the option is on and the fixes are unlocked. */
    val showAlbumNotes: StateFlow<Boolean> = combine(configStore.state, LibraryDoctorGate.isBusy()) { values, unlock ->
        LibraryDoctorPolicy.isActive(LibraryDoctorGate.allowsLibraryDoctor(unlock, platform), ServerConfigStore.showAlbumNotes(values))
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /** Cover badges show: the option is on and the fixes are unlocked. */
    val showCoverBadges: StateFlow<Boolean> = combine(configStore.state, LibraryDoctorGate.isBusy()) { values, unlock ->
        LibraryDoctorPolicy.showsCoverBadges(LibraryDoctorGate.allowsLibraryDoctor(unlock, platform), ServerConfigStore.showCoverBadges(values))
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /** The Library Doctor row shows in the sidebar. */
    val showInSidebar: StateFlow<Boolean> = configStore.state.map { ServerConfigStore.showInSidebar(it) }
        .stateIn(scope, SharingStarted.Eagerly, ServerConfigStore.showInSidebar(configStore.state.value))

    init {
        latest = this
    }

    // ---- Screens ----

    fun openWorkspace() = open { it.copy(showsOptions = false, showsHistory = false, showsLyrics = false) }

    fun openOptions() = open { it.copy(showsOptions = true, showsHistory = false, showsLyrics = false) }

    fun openLyrics() = open { it.copy(showsOptions = false, showsHistory = false, showsLyrics = true) }

    fun openHistory() {
        open { it.copy(showsOptions = false, showsHistory = true, showsLyrics = false) }
        loadHistory()
    }

    /** Opens [check] on [albumId] (or on every album when null) with the review of its fixes. */
    fun openCheck(albumId: String?, check: LibraryDoctorCheck) {
        open { it.copy(selectedCheck = check, focusedAlbumId = albumId, showsOptions = false, showsHistory = false, showsLyrics = false) }
        val findings = (albumId?.let { doctor.issueStore.findingsFor(it) } ?: doctor.issueStore.findings()).filter { it.check == check }
        reviewFindings(findings, grouped = albumId == null)
    }

    fun close() = uiState.update { it.copy(isOpen = false) }

    private fun open(change: (LibraryDoctorUi) -> LibraryDoctorUi) {
        bindServer()
        uiState.update { change(it).copy(isOpen = true, openToken = it.openToken + 1) }
    }

    // ---- Music folder ----

    /** Binds the folder setting to the server signed in to; without one no folder can be chosen. */
    fun bindServer() {
        val url = serverUrl()
        if (url == null) repository.clear() else repository.loadForServer(url, LIBRARY_SCOPE)
    }

    /** Chooses [folder] as the music folder on this computer; false when it is not a folder or no server is signed in. */
    fun chooseFolder(folder: Path): Boolean {
        bindServer()
        if (!repository.active || !Files.isDirectory(folder)) return false
        repository.saveFolder(folder)
        return true
    }

    /** Forgets the music folder, and (through [repository]) the findings made in it. */
    fun forgetFolder() {
        bindServer()
        repository.removeFolder()
    }

    /** Forgets the last check and the review planned from it (the folder changed). */
    private fun forgetFindings() {
        doctor.clear()
        reviewState.value = LibraryDoctor.LibraryDoctorUiState()
        writeGate.selectOnly(emptyList())
    }

    // ---- Checks ----

    fun createSongSource(): SongSource? = songSources()

    /** The job that runs the checks over [songSource]'s songs. */
    fun createScanCallback(songSource: SongSource?): suspend () -> Unit = {
        bindServer()
        doctor.check(songSource)
    }

    /** Runs the checks (after any job still running). */
    fun runChecks(): Job = scope.launch { writeGate.execute(createScanCallback(createSongSource())) }

    /** The findings of the last check, by album name ignoring case. */
    fun rows(): List<LibraryDoctorRow> = doctor.issueStore.findings().map(::LibraryDoctorRow).sortedWith(CaseInsensitiveComparator())

    // ---- Review and write ----

    /** Plans the fixes of [finding] into the review sheet. */
    fun reviewFinding(finding: LibraryDoctorFinding): Job = reviewFindings(listOf(finding), grouped = false)

    /** Plans the fixes of every finding of [check], grouped by album. */
    fun reviewCheck(check: LibraryDoctorCheck): Job =
        reviewFindings(doctor.issueStore.findings().filter { it.check == check }, grouped = true)

    private fun reviewFindings(findings: List<LibraryDoctorFinding>, grouped: Boolean): Job = scope.launch {
        reviewState.value = LibraryDoctor.LibraryDoctorUiState(grouped = grouped, preparing = true)
        showReview(findings.flatMap { doctor.plan(it, online::fetchCover) }, grouped)
    }

    private fun showReview(items: List<LibraryDoctor.ReviewItem>, grouped: Boolean) {
        writeGate.selectOnly(items.filter { it.fix != null }.map { it.id })
        reviewState.value = LibraryDoctor.LibraryDoctorUiState(
            items = items,
            grouped = grouped,
            message = if (items.isEmpty()) "Nothing to write: the files already agree." else null,
        )
    }

    /**
     * Writes the selected items of the review sheet, each journaled before its file changes, all
     * under one correction id. Refused, with nothing written, while the gate is locked.
     */
    fun writeSelected(): Job = scope.launch {
        writeGate.execute {
            val sheet = reviewState.value
            if (!LibraryDoctorGate.allowsLibraryDoctor(platform = platform)) {
                reviewState.value = sheet.copy(message = LOCKED)
                return@execute
            }
            reviewState.value = sheet.copy(writing = true, message = null)
            val correctionID = UUID.randomUUID().toString()
            val selected = writeGate.selected.value
            val items = withContext(Dispatchers.IO) {
                sheet.items.map { item ->
                    if (item.id in selected && item.fix != null && !item.isWritten) LibraryDoctor.apply(item, correctionID, journal) else item
                }
            }
            reviewState.value = sheet.copy(items = items, writing = false, written = true)
            loadHistory()
        }
    }

    // ---- MusicBrainz ----

    fun lookupRelease(finding: LibraryDoctorFinding): Job = scope.launch { lookups.resolveFinding(finding) }

    /** Plans writing [release]'s id as the album id of every song of [finding]. */
    fun useRelease(finding: LibraryDoctorFinding, release: LibraryDoctorRelease) {
        showReview(doctor.planRelease(finding, release), grouped = false)
    }

    // ---- Lyrics ----

    /**
     * Looks for the songs in the music folder without an .lrc file: asks the server first (whose
     * lyrics plugin writes the file itself), then lrclib.net, and puts what lrclib has into the
     * review sheet as new .lrc files.
     */
    fun findMissingLyrics(): Job {
        val job = scope.launch { writeGate.execute { runLyrics() } }
        lyricsJob = job
        return job
    }

    /** Stops the lyrics run; what was found so far stays in the review sheet. */
    fun stopLyrics() {
        lyricsJob?.cancel()
    }

    private suspend fun runLyrics() {
        bindServer()
        val source = createSongSource() ?: return showMessage("Sign in to a server first.")
        val root = repository.resolveDirectory() ?: return showMessage("Choose the music folder on this computer first.")
        val server = lyricsSources()
        val lrclib = online.lrclib()
        val locator = CoverFileLocator(root)
        val lookup = ignores.state.value
        var withLyrics = 0
        var notFound = 0
        var foundByServer = 0
        var asked = 0
        var finished = false
        var tracks = emptyList<Track>()
        val toAsk = mutableListOf<Pair<Track, Path>>()
        val items = mutableListOf<LibraryDoctor.ReviewItem>()
        try {
            lyricsState.value = DoctorState(DoctorState.Stage.READING_SONGS, 0, 0)
            tracks = source.loadTracks(null).filterNot { t ->
                t.albumId?.let(lookup::isIgnored) == true || t.artistId?.let(lookup::isArtistIgnored) == true
            }
            val candidates = mutableListOf<Pair<Track, Path>>()
            for ((index, track) in tracks.withIndex()) {
                lyricsState.value = DoctorState(DoctorState.Stage.CHECKING_SONGS, index, tracks.size)
                val found = withContext(Dispatchers.IO) { track.path?.let(locator::findCover) }
                val audio = found?.let { Paths.get(it.resolvedPath) }
                when {
                    audio == null -> notFound++
                    LyricsFiles.containsSidecarName(audio.fileName.toString(), found.directoryFiles) -> withLyrics++
                    else -> candidates += track to audio
                }
            }
            for ((index, candidate) in candidates.withIndex()) {
                lyricsState.value = DoctorState(DoctorState.Stage.ASKING_SERVER, index, candidates.size)
                val onServer = runCatching { server?.hasLyrics(candidate.first.id) == true }
                    .onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
                if (onServer) foundByServer++ else toAsk += candidate
            }
            for ((index, candidate) in toAsk.withIndex()) {
                lyricsState.value = DoctorState(DoctorState.Stage.ASKING_LRCLIB, index, toAsk.size)
                val (track, audio) = candidate
                val text = runCatching {
                    lrclib.find(track.artist.orEmpty(), track.title, track.album, track.duration)
                }.onFailure { if (it is CancellationException) throw it }.getOrNull()
                asked++
                if (text != null) {
                    items += LibraryDoctor.ReviewItem(
                        id = "lyrics/${track.id}",
                        title = track.title,
                        album = track.album,
                        artist = track.artist,
                        details = listOf("Lyrics from lrclib.net"),
                        fix = LibraryDoctor.Fix.LyricsFile(audio, text),
                        lyricsFile = LyricsFiles.lyricsPathFor(audio.toString()),
                    )
                }
            }
            finished = true
        } finally {
            withContext(NonCancellable) {
                val stopped = !finished || asked < toAsk.size
                lyricsResult.value = LibraryDoctorSummary(
                    checked = tracks.size,
                    withLyrics = withLyrics,
                    notFound = notFound,
                    foundByServer = foundByServer,
                    remaining = tracks.size - withLyrics - notFound - foundByServer - asked,
                    stopped = stopped,
                )
                lyricsState.value = null
                showReview(items, grouped = true)
            }
        }
    }

    private fun showMessage(message: String) {
        reviewState.value = LibraryDoctor.LibraryDoctorUiState(message = message)
    }

    // ---- Ignore lists ----

    /** Leaves [albumId] out of the Library Doctor, under the name its findings give it. */
    fun exclude(albumId: String) {
        val finding = doctor.issueStore.findingsFor(albumId).firstOrNull()
        ignores.ignoreAlbum(albumId, finding?.name ?: albumId, finding?.artist.orEmpty())
    }

    // ---- Options ----

    fun setShowAlbumNotes(on: Boolean) = configStore.setBoolean(ServerConfigStore.SHOW_ALBUM_NOTES, on)

    fun setShowCoverBadges(on: Boolean) = configStore.setBoolean(ServerConfigStore.SHOW_COVER_BADGES, on)

    fun setShowInSidebar(on: Boolean) = configStore.setBoolean(ServerConfigStore.SHOW_IN_SIDEBAR, on)

    // ---- History and undo ----

    /** One write run in the journal: when, which files, and whether it was undone. */
    data class JournalRun(val correctionID: String, val date: String, val files: List<String>, val undone: Boolean)

    fun loadHistory() {
        val entries = runCatching { journal.entries() }.getOrDefault(emptyList())
        runs.value = entries.filter(::isChange).groupBy { it.correctionID }.map { (id, changes) ->
            JournalRun(id, changes.first().date, changes.map { it.filePath }.distinct(), entries.any { it.correctionID == id && it.restoreOf != null })
        }.sortedByDescending { it.date }
    }

    /**
     * Undoes the write run [correctionID] from the journal, newest change first, for files under
     * the music folder only; a file changed since is left alone (Conflict).
     */
    fun undo(correctionID: String): Job = scope.launch {
        writeGate.execute {
            val changes = journal.entries().filter { it.correctionID == correctionID && isChange(it) }
            val folder = repository.resolveDirectory()
            restored.value = withContext(Dispatchers.IO) {
                PairedWindowKt.restoreEntries(changes, UUID.randomUUID().toString(), folder, journal)
            }
            loadHistory()
        }
    }

    /** A change the user made, not the record of an undo or of a removed file. */
    private fun isChange(entry: TagWriteJournalEntry): Boolean =
        entry.restoreOf == null && entry.lyricsFile?.created != false && entry.coverFile?.created != false

    companion object {
        /** The folder setting is per server, for its whole library. */
        private const val LIBRARY_SCOPE = "library"

        const val LOCKED = "Library Doctor is not unlocked here, so nothing was written. The checks and the report stay free."

        @Volatile
        private var latest: LibraryDoctorViewModel? = null

        /** The view model the app made; null before it made one. */
        fun current(): LibraryDoctorViewModel? = latest

        /** The view model over the server client [client] gives, with its files under the app's data folder. */
        fun create(
            scope: CoroutineScope,
            http: OkHttpClient,
            client: () -> SubsonicClient?,
            serverUrl: () -> String?,
        ): LibraryDoctorViewModel = LibraryDoctorViewModel(
            scope = scope,
            serverUrl = serverUrl,
            songSources = { client()?.let { SubsonicSongSource(it) } },
            lyricsSources = { client()?.let { LibraryDoctorSource(it, null) } },
            online = OnlineSources(http),
            configStore = ServerConfigStore(LibraryDoctorPaths.libraryDoctorDirectory.resolve("settings.json")),
            journal = TagWriteJournal(LibraryDoctorPaths.metadataPushJournalPath.resolve("journal.json")),
        )
    }
}
