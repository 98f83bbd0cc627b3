package app.renlevo.desktop.player

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track

/**
 * The play queue, immutable: [tracks] in play order and the [index] of the current one (-1 when
 * empty). With [shuffle] on, [tracks] is the shuffled order and [original] keeps the order the
 * songs came in, to return to when shuffle goes off.
 */
data class PlayQueue(
    val tracks: List<Track> = emptyList(),
    val index: Int = -1,
    val shuffle: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.OFF,
    val original: List<Track> = tracks,
) {
    /** The queue after a step, and whether the step went anywhere. */
    data class Step(val queue: PlayQueue, val moved: Boolean)

    fun isEmpty(): Boolean = tracks.isEmpty()

    fun currentTrack(): Track? = tracks.getOrNull(index)

    /** Songs after the current one. */
    fun remainingCount(): Int = (tracks.size - index - 1).coerceAtLeast(0)

    /** A new queue of [list] starting at [startIndex], in order (shuffle stays as it was, and applies). */
    fun withQueue(list: List<Track>, startIndex: Int): PlayQueue {
        val start = startIndex.coerceIn(0, (list.size - 1).coerceAtLeast(0))
        val plain = copy(tracks = list, index = if (list.isEmpty()) -1 else start, original = list)
        return if (shuffle && list.isNotEmpty()) plain.shuffled(keepWorksTogether = true) else plain
    }

    /** A new shuffled queue of [list], starting with the song at [startIndex]. */
    fun withShuffledQueue(list: List<Track>, keepWorksTogether: Boolean, startIndex: Int): PlayQueue =
        copy(tracks = list, index = startIndex.coerceIn(0, (list.size - 1).coerceAtLeast(0)), original = list, shuffle = true)
            .shuffled(keepWorksTogether)

    /** The same queue at [index]; unchanged when [index] is not in it. */
    fun withIndex(index: Int): PlayQueue = if (index in tracks.indices) copy(index = index) else this

    /**
     * Shuffle on: the current song first, the rest in random order (movements of one work stay
     * together and in order when [keepWorksTogether]). Off: back to the original order at the
     * current song.
     */
    fun withShuffle(enabled: Boolean, keepWorksTogether: Boolean): PlayQueue = when {
        enabled == shuffle -> this
        enabled -> copy(shuffle = true).shuffled(keepWorksTogether)
        else -> {
            val current = currentTrack()
            val at = current?.let { c -> original.indexOfFirst { it === c } }?.takeIf { it >= 0 }
            copy(tracks = original, index = at ?: index.coerceAtMost(original.size - 1), shuffle = false)
        }
    }

    /** OFF → ALL → ONE → OFF. */
    fun cycleRepeat(): PlayQueue = copy(
        repeatMode = when (repeatMode) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        },
    )

    /** The step when a song ends by itself: repeat-one plays it again, repeat-all wraps round. */
    fun next(): Step = when {
        isEmpty() -> Step(this, false)
        repeatMode == RepeatMode.ONE -> Step(this, true)
        else -> skipForward()
    }

    /** The step the user asks for with "next": repeat-one does not hold it, repeat-all wraps round. */
    fun skipForward(): Step = when {
        isEmpty() -> Step(this, false)
        index + 1 < tracks.size -> Step(copy(index = index + 1), true)
        repeatMode == RepeatMode.ALL -> Step(copy(index = 0), true)
        else -> Step(this, false)
    }

    /** One song back; from the first, the last under repeat-all, else the queue as it is. */
    fun previous(): PlayQueue = when {
        index > 0 -> copy(index = index - 1)
        repeatMode == RepeatMode.ALL && tracks.isNotEmpty() -> copy(index = tracks.size - 1)
        else -> this
    }

    /** Play last: [list] goes to the end. */
    fun append(list: List<Track>): PlayQueue =
        copy(tracks = tracks + list, index = if (tracks.isEmpty() && list.isNotEmpty()) 0 else index, original = original + list)

    /** Where "play next" puts songs: right after the current one. */
    fun nextInsertIndex(): Int = if (isEmpty()) 0 else index + 1

    /** Play next: [list] goes right after the current song. */
    fun insertNext(list: List<Track>): PlayQueue {
        if (isEmpty()) return append(list)
        val at = nextInsertIndex()
        val current = currentTrack()
        val originalAt = current?.let { c -> original.indexOfFirst { it === c } }?.let { it + 1 } ?: original.size
        return copy(
            tracks = tracks.subList(0, at) + list + tracks.subList(at, tracks.size),
            original = original.subList(0, originalAt) + list + original.subList(originalAt, original.size),
        )
    }

    /** Moves the song at [from] to [to]; the current song stays current. */
    fun move(from: Int, to: Int): PlayQueue {
        if (from !in tracks.indices || to !in tracks.indices || from == to) return this
        val list = tracks.toMutableList()
        list.add(to, list.removeAt(from))
        val newIndex = when {
            index == from -> to
            from < index && to >= index -> index - 1
            from > index && to <= index -> index + 1
            else -> index
        }
        return copy(tracks = list, index = newIndex, original = if (shuffle) original else list)
    }

    /** Removes the song at [at]; removing the current one makes the song after it current. */
    fun remove(at: Int): PlayQueue {
        if (at !in tracks.indices) return this
        val removed = tracks[at]
        val list = tracks.filterIndexed { i, _ -> i != at }
        val originalAt = original.indexOfFirst { it === removed }
        val newIndex = when {
            list.isEmpty() -> -1
            at < index -> index - 1
            else -> index.coerceAtMost(list.size - 1)
        }
        return copy(tracks = list, index = newIndex, original = original.filterIndexed { i, _ -> i != originalAt })
    }

    /** Drops every song after the current one. */
    fun clearUpcoming(): PlayQueue {
        if (isEmpty()) return this
        val kept = tracks.subList(0, index + 1)
        return copy(tracks = kept, original = original.filter { o -> kept.any { it === o } })
    }

    /** The current song first, then the rest shuffled; works stay whole when [keepWorksTogether]. */
    private fun shuffled(keepWorksTogether: Boolean): PlayQueue {
        val current = currentTrack() ?: return this
        val rest = tracks.filterIndexed { i, _ -> i != index }
        val groups = if (keepWorksTogether) groupWorks(rest) else rest.map { listOf(it) }
        // The rest of the current song's work follows it before the shuffled remainder.
        val ownWork = groups.filter { keepWorksTogether && sameWork(it.first(), current) }.flatten()
        val others = groups.filterNot { keepWorksTogether && sameWork(it.first(), current) }.shuffled().flatten()
        return copy(tracks = listOf(current) + ownWork + others, index = 0)
    }

    private fun groupWorks(list: List<Track>): List<List<Track>> {
        val groups = mutableListOf<MutableList<Track>>()
        for (track in list) {
            val last = groups.lastOrNull()
            if (last != null && sameWork(last.last(), track)) last.add(track) else groups.add(mutableListOf(track))
        }
        return groups
    }

    private fun sameWork(a: Track, b: Track): Boolean =
        a.workName != null && a.workName == b.workName && a.albumId == b.albumId
}
