/*
 * Builds the model for the track-selection toolbar: a list of Action entries, each with a kind, a
 * label, an enabled flag and help text. It also has small label helpers and a set toggle. Nothing
 * is stored between calls, so the caller passes the current counts and capability flags each time
 * and gets back a fresh list.
 */
package app.renlevo.desktop.scenes

/** Labels and actions for track selection. */
internal object SelectionActions {
    enum class SelectionActionKind {
        SELECT_ALL,
        PLAY,
        QUEUE,
        PLAYLIST,
        RATE,
        DOWNLOAD,
        ROCKBOX,
    }

    data class Action(
        val kind: SelectionActionKind,
        val label: String,
        val enabled: Boolean,
        /** Optional explanatory text; null for Select All. */
        val help: String?,
    )

    /**
     * Stable order of the track-selection actions. `Play`, `Rate` and `Send to RockBox`
     * are only included when the matching flag is set.
     */
    fun buildActions(
        selectedCount: Int,
        visibleCount: Int,
        canPlay: Boolean,
        canSendToRockbox: Boolean,
        canRate: Boolean,
    ): List<Action> {
        return buildList {
            // Select All is enabled only while something is visible and not everything is
            // selected. For example, 3 of 5 selected gives true, while 5 of 5 selected or 0
            // visible gives false.
            add(Action(SelectionActionKind.SELECT_ALL, "Select All", visibleCount > 0 && selectedCount != visibleCount, null))
            if (canPlay) {
                // Every action other than Select All is enabled only when at least one track is
                // selected.
                add(Action(SelectionActionKind.PLAY, "Play", selectedCount > 0, "Play the selected tracks, then stop."))
            }
            add(Action(SelectionActionKind.QUEUE, "Queue", selectedCount > 0, "Append selected tracks to the player queue."))
            add(Action(SelectionActionKind.PLAYLIST, "Playlist", selectedCount > 0, "Add selected tracks to a playlist."))
            if (canRate) {
                add(Action(SelectionActionKind.RATE, "Rate", selectedCount > 0, "Rate the selected tracks."))
            }
            add(Action(SelectionActionKind.DOWNLOAD, "Download", selectedCount > 0, "Download selected tracks for offline playback."))
            if (canSendToRockbox) {
                add(Action(SelectionActionKind.ROCKBOX, "Send to RockBox", selectedCount > 0, "Send selected tracks to the connected RockBox player."))
            }
        }
    }

    fun selectedLabel(selectedCount: Int): String {
        return if (selectedCount == 0) "Select tracks…" else "$selectedCount selected"
    }

    fun <K> toggle(current: Set<K>, selectionKey: K): Set<K> {
        // Removes the key when it is present and adds it otherwise. The result is a new set, and
        // current is left unchanged.
        return if (selectionKey in current) current - selectionKey else current + selectionKey
    }

    fun doneOrSelectLabel(active: Boolean): String {
        return if (active) "Done" else "Select"
    }
}
