package app.renlevo.android.model

/** How a click on a track row asks to change the multi-selection of its list. */
enum class TrackTarget {
    /** A plain click: the row alone. */
    SINGLE,

    /** Ctrl (Cmd on the Mac): the row added to the selection, or taken out of it. */
    TOGGLE,

    /** Shift: every row from the one clicked last to this one. */
    RANGE;

    companion object {
        /** The target of a click made with these keys held; Shift wins over Ctrl. */
        fun of(ctrl: Boolean, shift: Boolean): TrackTarget = when {
            shift -> RANGE
            ctrl -> TOGGLE
            else -> SINGLE
        }
    }
}

/** The multi-selection of a track list, by track id, and how clicks change it. */
object TrackSelection {
    /**
     * The selected ids and the index of the row clicked last, the anchor of a Shift range (null
     * before any click).
     */
    data class Selection(val ids: Set<String> = emptySet(), val lastClicked: Int? = null)

    /**
     * [selection] after a click on row [index] of [tracks].
     *
     * - Shift with an anchor selects the rows from the anchor to [index]; with Ctrl as well they
     *   are added to the selection, otherwise they replace it. The anchor stays, so a second Shift
     *   click moves the far end of the same range.
     * - Ctrl adds the row, or takes it out when it was selected, and makes it the anchor.
     * - A plain click (and Shift before any anchor) selects the row alone and makes it the anchor.
     *
     * An index outside the list leaves the selection as it was.
     */
    fun extend(selection: Selection, tracks: List<Track>, index: Int, ctrl: Boolean, shift: Boolean): Selection {
        val track = tracks.getOrNull(index) ?: return selection
        val anchor = selection.lastClicked?.takeIf { it in tracks.indices }
        return when {
            shift && anchor != null -> {
                val range = tracks.subList(minOf(anchor, index), maxOf(anchor, index) + 1).map { it.id }
                Selection(if (ctrl) selection.ids + range else range.toSet(), anchor)
            }
            ctrl -> Selection(
                if (track.id in selection.ids) selection.ids - track.id else selection.ids + track.id,
                index,
            )
            else -> Selection(setOf(track.id), index)
        }
    }

    /** [extend] for a click given as a [TrackTarget]. */
    fun apply(selection: Selection, target: TrackTarget, tracks: List<Track>, index: Int): Selection =
        extend(selection, tracks, index, ctrl = target == TrackTarget.TOGGLE, shift = target == TrackTarget.RANGE)

    /**
     * The tracks an action on row [index] applies to: the whole selection, in list order, when the
     * row is part of it; otherwise the row's track alone (none for an index outside the list).
     */
    fun resolve(tracks: List<Track>, ids: Set<String>, index: Int): List<Track> {
        val track = tracks.getOrNull(index) ?: return emptyList()
        return if (track.id in ids) tracks.filter { it.id in ids } else listOf(track)
    }
}
