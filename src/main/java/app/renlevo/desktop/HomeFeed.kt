package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.BecauseYouListenedOutcome
import app.renlevo.android.model.HistorySource
import app.renlevo.android.model.HomeSectionMapper
import app.renlevo.android.model.SeedSong
import app.renlevo.android.model.ShelfBuilder
import app.renlevo.android.model.SimilarTracksProvider
import app.renlevo.android.model.SortOrder
import app.renlevo.android.model.SyncPlanner
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTracker
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.scenes.HomeSection
import app.renlevo.desktop.scenes.HomeSectionHelper
import app.renlevo.desktop.scenes.ShelfKind
import app.renlevo.desktop.scenes.isSectionShown
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Home page's content: the album shelves (one album list of the server each), "Because you
 * listened to", and the quick-play mixes. The history shelves follow the player: each new song
 * reloads Recently Played and Most Played.
 */
internal class HomeFeed(
    private val scope: CoroutineScope,
    private val client: () -> SubsonicClient?,
    /** The music folders the library is narrowed to; empty for all. */
    private val musicFolderIds: () -> List<String>,
    private val settings: () -> DesktopSettings,
    /** The plays heard here and on the linked services, newest first. */
    private val history: () -> List<RecordedPlay>,
    /** The similar-songs lookup of "Because you listened to", leaving out the titles it is given. */
    private val similarSource: (SubsonicClient, Ref.ObjectRef<Set<String>>) -> SimilarTracksProvider<Track>,
) {
    /** One shelf as loaded; [updatedAt] is when its albums came (null: never). */
    data class ShelfLoad(
        val albums: List<Album> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
        val updatedAt: Long? = null,
    )

    private val shelfState = MutableStateFlow<Map<ShelfKind, ShelfLoad>>(emptyMap())
    val shelves: StateFlow<Map<ShelfKind, ShelfLoad>> = shelfState.asStateFlow()

    private val similarState = MutableStateFlow<BecauseYouListenedOutcome<Track>?>(null)

    /** "Because you listened to": the shelf, or why it is hidden; null until built. */
    val becauseYouListened: StateFlow<BecauseYouListenedOutcome<Track>?> = similarState.asStateFlow()

    private val choicesState = MutableStateFlow<ShuffleMixChoices?>(null)

    /** The first songs a Shuffle Mix may start with, while the user picks one; null when closed. */
    val shuffleMixChoices: StateFlow<ShuffleMixChoices?> = choicesState.asStateFlow()

    /** What a quick play is doing, or why it failed; null when idle. */
    val quickPlayStatus = MutableStateFlow<String?>(null)

    private val tracker = TrackTracker()
    private val jobs = java.util.concurrent.ConcurrentHashMap<ShelfKind, Job>()
    private var similarJob: Job? = null
    private var similarAt: Long? = null

    /** Loads the shown shelves that are missing or older than the cache lifetime. */
    fun start(now: Long = System.currentTimeMillis()) {
        val s = settings()
        shelfSections(s).forEach { kind ->
            val load = shelfState.value[kind]
            if (load?.loading != true && HomeSectionHelper.isExpired(now, load?.updatedAt, SHELF_TTL_MS)) loadShelf(kind)
        }
        // A hidden "Because you listened to" is tried again after a while: the history grows.
        val similar = similarState.value
        val retry = similar?.shelf == null && HomeSectionHelper.isExpired(now, similarAt, SHELF_TTL_MS)
        if (s.isSectionShown(HomeSection.BECAUSE_YOU_LISTENED) && (similar == null || retry) && similarJob?.isActive != true) loadSimilar()
        tracker.setActive(true)
    }

    /** Loads [kind]'s shelf again. */
    fun reload(kind: ShelfKind) = loadShelf(kind)

    /** Forgets everything (the server or its folders changed). */
    fun reset() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        similarJob?.cancel()
        similarAt = null
        shelfState.value = emptyMap()
        similarState.value = null
        choicesState.value = null
        tracker.reset()
    }

    /**
     * The player moved to [trackId]: the shelves [SyncPlanner] names for the change load again.
     * Nothing reloads before Home was first shown.
     */
    fun onTrackChanged(trackId: String?) {
        val plan = tracker.applyUpdate(trackId, 0L)
        SyncPlanner.sectionsFor(plan).mapNotNull(::shelfFor).filter { it in shelfState.value }.forEach(::loadShelf)
    }

    private fun loadShelf(kind: ShelfKind) {
        val category = categoryFor(kind) ?: return
        jobs[kind]?.cancel()
        shelfState.update { it + (kind to (it[kind] ?: ShelfLoad()).copy(loading = true, error = null)) }
        jobs[kind] = scope.launch {
            val next = try {
                val api = client() ?: throw IllegalStateException("Not signed in to a server.")
                ShelfLoad(api.loadAlbumList(category, SHELF_SIZE, folderIds = musicFolderIds()), updatedAt = System.currentTimeMillis())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                (shelfState.value[kind] ?: ShelfLoad()).copy(loading = false, error = e.message ?: "The server did not answer.")
            }
            shelfState.update { it + (kind to next) }
        }
    }

    private fun loadSimilar() {
        similarJob?.cancel()
        similarJob = scope.launch {
            val api = client()
            val excluded = Ref.ObjectRef<Set<String>>().apply { element = emptySet() }
            val seeds = HistorySeeds(history)
            val builder = ShelfBuilder<Track>(
                historySource = seeds,
                similarSource = api?.let { similarSource(it, excluded) },
                keySelector = { it.id },
                nameResolver = { seed ->
                    // The anchor's own title never comes back among its similar songs.
                    seed.artistName?.takeIf { it.isNotBlank() }?.also { excluded.element = setOf(seed.title.lowercase()) }
                },
            )
            similarState.value = builder.buildShelf(SIMILAR_SIZE)
            similarAt = System.currentTimeMillis()
        }
    }

    // ---- Quick play ----

    /** The 100 songs of a Shuffle Mix and which five of them are offered as its first song. */
    data class ShuffleMixChoices(val mix: List<Track>, val offset: Int = 0) {
        val choices: List<Track> get() = mix.drop(offset).take(CHOICE_COUNT)
    }

    /**
     * Shuffle Mix: 100 random songs of the library. With "Shuffle Mix chooses the first song" on,
     * five of them are offered first; otherwise the mix plays at once.
     */
    fun shuffleMix(play: (List<Track>, Int) -> Unit) = quickPlay("Shuffle Mix") { api ->
        val mix = api.getRandomSongs2(MIX_SIZE, musicFolderIds = musicFolderIds())
        if (mix.isEmpty()) return@quickPlay "The library has no songs to mix."
        if (settings().playback.shuffleMixChoosesFirstSong) {
            choicesState.value = ShuffleMixChoices(mix)
        } else {
            play(mix, 0)
        }
        null
    }

    /** Offers the next five songs of the mix, from the start again after the last. */
    fun showNextChoices() {
        choicesState.update { it?.copy(offset = nextChoiceOffset(it.offset, it.mix.size)) }
    }

    /** Plays the mix with the [index]th offered song first. */
    fun playChoice(index: Int, play: (List<Track>, Int) -> Unit) {
        val current = choicesState.value ?: return
        val chosen = current.choices.getOrNull(index) ?: return
        choicesState.value = null
        play(listOf(chosen) + current.mix.filter { it.id != chosen.id }, 0)
    }

    /** Plays the mix in its own order, no song chosen. */
    fun justPlay(play: (List<Track>, Int) -> Unit) {
        val current = choicesState.value ?: return
        choicesState.value = null
        play(current.mix, 0)
    }

    fun dismissChoices() {
        choicesState.value = null
    }

    /** Random Album: one album picked by the server, played from its first song. */
    fun randomAlbum(play: (List<Track>, Int) -> Unit) = quickPlay("Random Album") { api ->
        val album = api.loadAlbumList(AlbumCategory.RANDOM, 1, folderIds = musicFolderIds()).firstOrNull()
            ?: return@quickPlay "The library has no albums."
        val tracks = api.loadAlbumWithTracks(album.id).second
        if (tracks.isEmpty()) return@quickPlay "${album.name} has no songs."
        play(tracks, 0)
        null
    }

    /** Favorites: every starred song, shuffled. */
    fun favorites(playShuffled: (List<Track>) -> Unit) = quickPlay("Favorites") { api ->
        val tracks = api.getStarred(musicFolderIds()).tracks
        if (tracks.isEmpty()) return@quickPlay "No favorite songs yet: star some to play them here."
        playShuffled(tracks)
        null
    }

    /** Random Artist: the songs of every album of one artist picked at random, shuffled. */
    fun randomArtist(playShuffled: (List<Track>) -> Unit) = quickPlay("Random Artist") { api ->
        val folders = musicFolderIds()
        val artist = api.listDistinctArtists(musicFolderIds = folders).randomOrNull()
            ?: return@quickPlay "The library has no artists."
        val albums = api.getArtistDetail(artist.id, folders).second
        val tracks = albums.flatMap { runCatching { api.loadAlbumWithTracks(it.id).second }.getOrDefault(emptyList()) }
        if (tracks.isEmpty()) return@quickPlay "${artist.name} has no songs."
        playShuffled(tracks)
        null
    }

    /** Runs a quick play; [block] answers a message when there is nothing to play. */
    private fun quickPlay(name: String, block: suspend (SubsonicClient) -> String?) {
        scope.launch {
            quickPlayStatus.value = "Starting $name…"
            quickPlayStatus.value = try {
                val api = client() ?: throw IllegalStateException("Not signed in to a server.")
                block(api)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "$name failed: ${e.message ?: "the server did not answer."}"
            }
        }
    }

    /** The listening history as seeds: each song once, with how often it was played. */
    private class HistorySeeds(private val plays: () -> List<RecordedPlay>) : HistorySource {
        override suspend fun loadHistory(): List<SeedSong> = seedsOf(plays())
    }

    companion object {
        /** How long a loaded shelf is shown before coming back to Home loads it again. */
        const val SHELF_TTL_MS = 10 * 60_000L
        const val SHELF_SIZE = 20
        const val SIMILAR_SIZE = 20
        const val MIX_SIZE = 100
        const val CHOICE_COUNT = 5

        /** The shelves Home shows with [settings], in no particular order. */
        fun shelfSections(settings: DesktopSettings): List<ShelfKind> =
            HomeSection.entries.filter { it.sortType != null && settings.isSectionShown(it) }.mapNotNull { it.sortType }

        /** The album list of the server that fills [kind]'s shelf. */
        fun categoryFor(kind: ShelfKind): AlbumCategory? {
            val section = HomeSection.entries.first { it.sortType == kind }
            return when (HomeSectionMapper.toSortOrder(modelSection(section))) {
                SortOrder.MOST_PLAYED -> AlbumCategory.FREQUENT
                SortOrder.RECENTLY_PLAYED -> AlbumCategory.RECENT
                SortOrder.RECENTLY_ADDED -> AlbumCategory.NEWEST
                SortOrder.RANDOM -> AlbumCategory.RANDOM
                SortOrder.STARRED -> AlbumCategory.STARRED
                SortOrder.RELEASE_DATE -> AlbumCategory.BY_RELEASE_DATE
                null -> null
            }
        }

        /** The shelf an album list the player changes fills. */
        fun shelfFor(category: AlbumCategory): ShelfKind? = ShelfKind.entries.firstOrNull { categoryFor(it) == category }

        /** The same section in the model's enum, whose names differ only in underscores. */
        fun modelSection(section: HomeSection): app.renlevo.android.model.HomeSection =
            app.renlevo.android.model.HomeSection.entries.first { it.name.replace("_", "") == section.name.replace("_", "") }

        /** The offset of the next five choices in a mix of [size] songs. */
        fun nextChoiceOffset(offset: Int, size: Int): Int =
            if (offset + CHOICE_COUNT >= size) 0 else offset + CHOICE_COUNT

        /** [plays] as seeds: one per song (title and artist, case aside), with its play count. */
        fun seedsOf(plays: List<RecordedPlay>): List<SeedSong> =
            plays.groupBy { it.title.trim().lowercase() to it.artist.orEmpty().trim().lowercase() }
                .values
                .map { group -> group.first().let { SeedSong(null, it.title, null, it.artist, group.size) } }

        /** Home's sections in the stored order, with every section the order lacks in its place. */
        fun orderedSections(settings: DesktopSettings): List<HomeSection> =
            HomeSectionHelper.orderSections(settings.homeSectionOrder.mapNotNull { name -> HomeSection.entries.firstOrNull { it.name == name } })
    }
}
