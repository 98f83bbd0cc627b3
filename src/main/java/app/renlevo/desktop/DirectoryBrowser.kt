package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.DirectoryCrumb
import app.renlevo.desktop.scenes.DirectoryFolder
import app.renlevo.desktop.scenes.DirectoryTrack
import app.renlevo.desktop.scenes.SectionKind
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The Folders page: the server's music folders, then the artists of one folder (its index), then
 * the folders and songs of each directory below, with a breadcrumb back up.
 */
internal class DirectoryBrowser(
    private val scope: CoroutineScope,
    private val client: () -> SubsonicClient?,
    /** The music folders the library is narrowed to; empty for all. */
    private val musicFolderIds: () -> List<String>,
) {
    /** One step of the breadcrumb: the top ([SectionKind.ROOT]), a music folder or a directory. */
    data class Level(val id: String, val name: String, val kind: SectionKind)

    /** What the page shows. [tracks] are the current directory's songs, in the server's order. */
    data class View(
        val trail: List<Level> = listOf(ROOT),
        val folders: List<DirectoryFolder> = emptyList(),
        val tracks: List<Track> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
    ) {
        val kind: SectionKind get() = trail.last().kind
        val crumbs: List<DirectoryCrumb> get() = trail.map { DirectoryCrumb(it.name) }
        val rows: List<DirectoryTrack> get() = tracks.map { DirectoryTrack(it.id, it.title, it.artist, it.duration) }
    }

    private val state = MutableStateFlow(View())
    val view: StateFlow<View> = state.asStateFlow()

    private var job: Job? = null
    private var loaded = false

    /** Loads the top level the first time the page shows. */
    fun start() {
        if (!loaded) reload()
    }

    /** Goes into [folder] of the current level. */
    fun open(folder: DirectoryFolder) {
        show(descend(state.value.trail, folder))
    }

    /** Goes up one level; false at the top. */
    fun back(): Boolean {
        val trail = state.value.trail
        if (trail.size <= 1) return false
        show(trail.dropLast(1))
        return true
    }

    /** Goes back to the [index]th crumb. */
    fun openCrumb(index: Int) {
        val trail = state.value.trail
        if (index in 0 until trail.lastIndex) show(trail.take(index + 1))
    }

    fun reload() = show(state.value.trail)

    /** Forgets what was loaded (the server or its folders changed); the next [start] loads again. */
    fun reset() {
        job?.cancel()
        loaded = false
        state.value = View()
    }

    private fun show(trail: List<Level>) {
        job?.cancel()
        loaded = true
        state.value = View(trail = trail, loading = true)
        val level = trail.last()
        job = scope.launch {
            val next = try {
                val api = client() ?: throw IllegalStateException("Not signed in to a server.")
                load(api, level).let { (folders, tracks) -> View(trail, folders, tracks) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                View(trail, error = e.message ?: "The server did not answer.")
            }
            state.value = next
        }
    }

    private suspend fun load(api: SubsonicClient, level: Level): Pair<List<DirectoryFolder>, List<Track>> =
        when (level.kind) {
            SectionKind.ROOT -> {
                val chosen = musicFolderIds()
                api.fetchMusicFolders()
                    .filter { chosen.isEmpty() || it.id in chosen }
                    .map { DirectoryFolder(it.id, it.name) } to emptyList()
            }
            SectionKind.MUSIC_FOLDER ->
                api.listArtistIndexes(level.id).map { DirectoryFolder(it.id, it.name, it.coverArtId) } to emptyList()
            SectionKind.DIRECTORY -> {
                val (entries, tracks) = api.getMusicDirectory(level.id)
                entries.map { DirectoryFolder(it.id, it.title, it.coverArtId) } to tracks
            }
        }

    companion object {
        val ROOT = Level("", "Music Folders", SectionKind.ROOT)

        /** The trail after opening [folder]: a music folder below the top, a directory below that. */
        fun descend(trail: List<Level>, folder: DirectoryFolder): List<Level> {
            val kind = if (trail.last().kind == SectionKind.ROOT) SectionKind.MUSIC_FOLDER else SectionKind.DIRECTORY
            return trail + Level(folder.id, folder.name, kind)
        }
    }
}
