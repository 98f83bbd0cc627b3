/*
 * Decides which album sections to reload after a track update: an inactive state asks for a full
 * load, otherwise a title change reloads RECENT and FREQUENT and a position change reloads
 * STARRED.
 */
package app.renlevo.android.model

object SyncPlanner {
    private val FULL_LOAD_PLAN = Plan(fullLoad = true, history = false, favourites = false)

    fun planFor(
        active: Boolean,
        previousTitle: String?,
        newTitle: String?,
        previousPosition: Long,
        newPosition: Long
    ): Plan {
        if (!active) return FULL_LOAD_PLAN
        return Plan(
            fullLoad = false,
            history = previousTitle != newTitle,
            favourites = previousPosition != newPosition
        )
    }

    fun sectionsFor(plan: Plan): List<AlbumCategory> {
        // A full-load plan yields no sections, so fullLoad must be checked on its own.
        if (plan.fullLoad) return emptyList()
        val sections = mutableListOf<AlbumCategory>()
        if (plan.history) {
            sections.add(AlbumCategory.RECENT)
            sections.add(AlbumCategory.FREQUENT)
        }
        if (plan.favourites) {
            sections.add(AlbumCategory.STARRED)
        }
        return sections
    }

    data class Plan(val fullLoad: Boolean, val history: Boolean, val favourites: Boolean) {
        /**
         * True while active when both title and position are unchanged.
         */
        val isEmpty: Boolean get() = !fullLoad && !history && !favourites
    }
}
