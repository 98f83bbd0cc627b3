package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.NowPlaying
import app.renlevo.android.model.PlayQueue
import app.renlevo.android.model.SelectionState
import app.renlevo.desktop.player.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * The play queue across devices: this player's queue is saved on the server whenever it changes
 * (so another device can pick it up), the queue saved by this app last time is offered to resume,
 * and what another player of the account plays is offered to continue here. [ownNames] are the
 * client names this app reports under.
 */
class PlayQueueSync(
    private val scope: CoroutineScope,
    private val client: () -> SubsonicClient?,
    private val playerState: () -> PlayerState,
    private val ownNames: () -> Set<String>,
) {
    /** The queue this app saved on the server before this start, while it waits for an answer. */
    private val resumable = MutableStateFlow<PlayQueue?>(null)
    val savedQueue: StateFlow<PlayQueue?> = resumable

    private val remote = MutableStateFlow<NowPlaying?>(null)

    /** What another player of the account plays, as last asked. */
    val remoteNowPlaying: StateFlow<NowPlaying?> = remote

    /** The player and track hidden (or taken over): the card stays away until either changes. */
    private var dismissed: Pair<String?, String>? = null

    /** When [remoteNowPlaying] was last asked for, in epoch milliseconds. */
    var remoteCheckedAt: Long = 0L
        private set

    /** Saves the queue on each change of [snapshots] (the first value is what was there already). */
    fun start(snapshots: Flow<List<Any?>>) {
        scope.launch {
            snapshots.drop(1).collect { save() }
        }
    }

    /** Writes the player's queue, its current track and position to the server. */
    suspend fun save() {
        val api = client() ?: return
        val state = playerState()
        if (state.queue.isEmpty() || state.isRadio) return
        runCatching { api.savePlayQueue(state.queue.map { it.id }, state.track?.id, state.positionMs) }
    }

    /** Asks for the queue saved last time; it is offered only when this app saved it and nothing plays. */
    suspend fun loadResumable() {
        val api = client() ?: return
        val saved = api.getPlayQueue2() ?: return
        if (saved.tracks.isEmpty() || (saved.changedBy != null && saved.changedBy !in ownNames())) return
        if (playerState().queue.isNotEmpty()) return
        resumable.value = saved
    }

    fun dismissResumable() {
        resumable.value = null
    }

    /** Asks the server who plays what, and keeps the first entry of another player. */
    suspend fun refreshRemote() {
        val api = client() ?: return
        val entries = api.getNowPlaying2()
        remoteCheckedAt = System.currentTimeMillis()
        remote.value = otherPlayer(entries, ownNames())?.takeIf { (it.deviceName to it.track.id) != dismissed }
    }

    fun dismissRemote() {
        dismissed = remote.value?.let { it.deviceName to it.track.id }
        remote.value = null
    }

    companion object {
        /** The first entry played by a player not named in [ownNames], as the card shows it. */
        fun otherPlayer(entries: List<SelectionState>, ownNames: Set<String>): NowPlaying? =
            entries.firstOrNull { (it.playerName ?: it.playerId) !in ownNames }?.let {
                NowPlaying(it.track, it.playerName, it.status, it.positionMillis)
            }

        /** Where in [queue] to start: the saved current track, else the top. */
        fun startIndex(queue: PlayQueue): Int = queue.current?.let { id -> queue.ids.indexOf(id) }?.takeIf { it >= 0 } ?: 0
    }
}
