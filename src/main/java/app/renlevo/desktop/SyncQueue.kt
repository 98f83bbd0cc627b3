/*
 * Keeps stars and ratings that still have to reach the server in one in-memory Contents value,
 * mirrored to a JSON file on every change and read back once at construction. Every write, from
 * the queue calls, the store setters and flush, goes through change, which updates under a lock
 * and republishes the favourites flow. flush sends a sorted snapshot and removes only entries that
 * went through, so failed ones stay queued.
 */
package app.renlevo.desktop

import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.PendingFavorite
import app.renlevo.android.api.PendingFavoriteStore
import app.renlevo.android.api.PendingRating
import app.renlevo.android.api.PendingRatingStore
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.starToggler
import app.renlevo.desktop.data.DataDirectories
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Stars and ratings that could not reach the server (offline mode, no connection), kept in
 * `pending.json` in the data folder and sent by [flush] once the server can be reached.
 */
class SyncQueue(
    private val clientProvider: () -> SubsonicClient?,
    private val scope: CoroutineScope,
) : PendingFavoriteStore, PendingRatingStore {
    @Serializable
    private data class Contents(val favorites: List<PendingFavorite> = emptyList(), val ratings: List<PendingRating> = emptyList())

    /**
     * file must be declared before contents, whose initialiser reads it through load().
     */
    private val file = DataDirectories.dataDir().resolve("pending.json")
    private val contents = MutableStateFlow(load())
    /**
     * Stops two flush calls from sending the same entries at once; change has its own lock.
     */
    private val flushing = Mutex()

    /** The stars waiting to be sent. */
    val pendingFavorites: StateFlow<List<PendingFavorite>> get() = favoritesFlow
    private val favoritesFlow = MutableStateFlow(contents.value.favorites)

    override fun getPendingFavorites(): List<PendingFavorite> = contents.value.favorites

    override fun setPendingFavorites(favorites: List<PendingFavorite>) = change { it.copy(favorites = favorites) }

    override var pendingRatings: List<PendingRating>
        get() = contents.value.ratings
        set(value) = change { it.copy(ratings = value) }

    /** Keeps a star or unstar to send later; a later change of the same item replaces it. */
    fun queueFavorite(kind: FavoriteKind, itemId: String, starred: Boolean) {
        val pending = PendingFavorite(kind, itemId, starred, System.currentTimeMillis())
        // Removing by key then appending means a newer star or unstar of the same item replaces
        // the older one and moves to the end; unstar after star leaves only the unstar.
        change { c -> c.copy(favorites = c.favorites.filterNot { it.key == pending.key } + pending) }
    }

    fun queueRating(itemId: String, rating: Int) {
        val pending = PendingRating(itemId, rating, System.currentTimeMillis())
        // Ratings are keyed by item id alone, so the latest rating wins.
        change { c -> c.copy(ratings = c.ratings.filterNot { it.itemId == itemId } + pending) }
    }

    /** Sends what is waiting, oldest first; what fails stays for the next try. */
    suspend fun flush() = flushing.withLock {
        // Without a client nothing is sent and every entry stays.
        val client = clientProvider() ?: return@withLock
        val toggle = starToggler { client }
        for (pending in getPendingFavorites().sortedBy { it.queuedAtMs }) {
            // A failure is swallowed and keeps the entry; a success removes entries equal to the
            // one sent, so a different replacement queued meanwhile stays.
            runCatching { toggle(pending.kind, pending.itemId, pending.starred) }
                .onSuccess { change { c -> c.copy(favorites = c.favorites.filterNot { it == pending }) } }
        }
        for (pending in pendingRatings.sortedBy { it.queuedAtMs }) {
            runCatching { client.setRating(pending.itemId, pending.rating) }
                .onSuccess { change { c -> c.copy(ratings = c.ratings.filterNot { it == pending }) } }
        }
    }

    /**
     * Rewrites the whole file each time; if the write fails, memory is still updated and only the
     * file falls behind.
     */
    private fun change(transform: (Contents) -> Contents) {
        synchronized(this) {
            contents.value = transform(contents.value)
            favoritesFlow.value = contents.value.favorites
            runCatching {
                Files.createDirectories(file.parent)
                Files.writeString(file, json.encodeToString(Contents.serializer(), contents.value))
            }.onFailure { System.err.println("[RenleVo] could not save pending changes: ${it.message}") }
        }
    }

    /**
     * A missing or undecodable file yields an empty queue.
     */
    private fun load(): Contents = runCatching {
        if (Files.exists(file)) json.decodeFromString(Contents.serializer(), Files.readString(file)) else Contents()
    }.getOrDefault(Contents())

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
