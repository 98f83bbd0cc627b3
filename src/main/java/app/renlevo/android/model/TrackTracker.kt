/*
 * Keeps the last title and position under a lock and turns each update into a SyncPlanner plan,
 * storing only the fields that plan marks as changed.
 */
package app.renlevo.android.model

class TrackTracker {
    private var active = false
    private var trackTitle: String? = null
    private var titleLocked = false
    private var position = 0L

    @Synchronized fun setTrack(title: String?, position: Long, locked: Boolean = true) {
        trackTitle = title
        titleLocked = locked
        this.position = position
    }

    @Synchronized fun setActive(value: Boolean) { active = value }

    @Synchronized fun reset() {
        active = false
        trackTitle = null
        titleLocked = false
        position = 0
    }

    @Synchronized fun isActive(): Boolean = active

    @Synchronized fun lockTitle(title: String?) {
        if (titleLocked) return
        trackTitle = title
        titleLocked = true
    }

    @Synchronized fun applyUpdate(title: String?, position: Long): SyncPlanner.Plan {
        // Locking first stores the first active update's own title, so its plan has no history; a
        // later, different title then yields a history plan.
        if (active) lockTitle(title)
        val plan = SyncPlanner.planFor(active, trackTitle, title, this.position, position)
        if (plan.history) trackTitle = title
        if (plan.favourites) this.position = position
        return plan
    }
}
