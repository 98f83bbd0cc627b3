package app.renlevo.android.model.dlna

import app.renlevo.android.model.NotifyMode

/** The rules by which the queue follows a renderer that plays the handed next track by itself. */
object QueueCursor {
    /** Where the URI a renderer reports stands against what was sent to it. */
    enum class UriMatch {
        /** The track it was started on, or it said nothing that tells otherwise. */
        ON_CURRENT,

        /** The track handed to its next slot. */
        ON_NEXT,

        /** A URI that was never sent: something else is playing on it. */
        ELSEWHERE,
    }

    /** What to do with the renderer's next slot. */
    enum class NextSlot {
        /** Hand it the following track. */
        SET,

        /** Empty it: nothing follows, or handing over is off. */
        CLEAR,

        /** Leave it as it is. */
        NONE,
    }

    /**
     * Classifies the reported URI [actual] against [expected], the track the renderer is taken to
     * play, and [next], the one handed to its next slot. The current track wins when both are the
     * same URI, since a renderer on it has not moved on yet.
     */
    fun classify(actual: String?, expected: String?, next: String?): UriMatch =
        when {
            actual == null || expected == null || actual == expected -> UriMatch.ON_CURRENT
            actual == next -> UriMatch.ON_NEXT
            else -> UriMatch.ELSEWHERE
        }

    /**
     * The queue position after [index] under [mode]: the same track for repeat one, the first
     * after the last for repeat all, none after the last otherwise.
     */
    fun nextIndex(index: Int, size: Int, mode: NotifyMode): Int? {
        if (size <= 0 || index !in 0 until size) return null
        return when (mode) {
            NotifyMode.ONE -> index
            NotifyMode.ALL -> (index + 1) % size
            NotifyMode.OFF -> (index + 1).takeIf { it < size }
        }
    }

    /**
     * The queue position of the track [id] the renderer moved on to: the next position when it
     * holds that track, else the first later position that does, then an earlier one; null when
     * the queue no longer has it.
     */
    fun follow(id: String, ids: List<String>, index: Int, mode: NotifyMode): Int? {
        nextIndex(index, ids.size, mode)?.let { if (ids[it] == id) return it }
        val later = (index + 1 until ids.size).firstOrNull { ids[it] == id }
        return later ?: ids.indexOf(id).takeIf { it >= 0 }
    }

    /**
     * What the next slot needs, given the id of the track that should follow ([nextId], null when
     * none does), the id already handed ([sentId]), whether the renderer refused the slot, and
     * whether handing over is [enabled].
     */
    fun nextSlot(nextId: String?, sentId: String?, refused: Boolean, enabled: Boolean): NextSlot =
        when {
            refused -> NextSlot.NONE
            !enabled || nextId == null -> if (sentId != null) NextSlot.CLEAR else NextSlot.NONE
            nextId == sentId -> NextSlot.NONE
            else -> NextSlot.SET
        }
}
