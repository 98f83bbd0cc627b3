/*
 * Keeps the chosen Rockbox library and the other mounted folders in state flows for callers to
 * observe. start runs refresh once and then every two seconds in the given scope, while select and
 * clear change the chosen library and refresh at once. refresh drops the library when its mount
 * name is no longer listed, then, if none is chosen, takes the first granted mount that
 * MusicLibrary.fromFolder accepts.
 */
package app.renlevo.desktop.rockbox

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Holds the selected Rockbox library and tracks mounted volumes that are not the selected one.
class RockboxSessionState(
    private val listMounts: () -> List<File> = RockboxVolumes::defaultMounts,
    private val grantedNames: () -> Set<String>,
    private val onGranted: (String) -> Unit,
) {
    private val deviceMutable = MutableStateFlow<MusicLibrary?>(null)
    val device: StateFlow<MusicLibrary?> = deviceMutable
    private val mountsMutable = MutableStateFlow<List<File>>(emptyList())
    val mounts: StateFlow<List<File>> = mountsMutable
    private val notAPlayerMutable = MutableStateFlow(false)
    val notAPlayer: StateFlow<Boolean> = notAPlayerMutable

    private var pollJob: Job? = null

    // Refreshes once, then polls every two seconds.
    fun start(scope: CoroutineScope) {
        // A second call does nothing, so each instance runs at most one poll loop, which stops
        // only when its scope is cancelled.
        if (pollJob != null) return
        refresh()
        pollJob = scope.launch {
            while (true) {
                delay(2000)
                refresh()
            }
        }
    }

    // Selects the mount and records its grant.
    fun select(file: File) {
        val found = MusicLibrary.fromFolder(file)
        if (found == null) {
            // A rejected folder only raises notAPlayer; the current library stays selected.
            notAPlayerMutable.value = true
            return
        }
        notAPlayerMutable.value = false
        onGranted(found.name)
        deviceMutable.value = found
        refresh()
    }

    // Disconnects the active library.
    fun clear() {
        deviceMutable.value = null
        refresh()
    }

    // Recomputes the active device and the other mounts.
    fun refresh() {
        val all = listMounts().filter { it.isDirectory }
        val connected = deviceMutable.value
        // Libraries and mounts are matched by name, so a library stays while any listed mount has
        // its name.
        if (connected != null && all.none { RockboxVolumes.mountName(it) == connected.name }) {
            val found = all.joinToString { RockboxVolumes.mountName(it) }.ifEmpty { "(no mounts)" }
            System.err.println("[RenleVo] Rockbox device dropped: ${connected.name} not among $found")
            deviceMutable.value = null
        }
        // This also runs right after a drop above, so another granted mount can take over in the
        // same pass.
        if (deviceMutable.value == null) {
            val grants = grantedNames()
            val found = all
                .filter { grants.contains(RockboxVolumes.mountName(it)) }
                .firstNotNullOfOrNull { MusicLibrary.fromFolder(it) }
            deviceMutable.value = found
        }
        val visible = deviceMutable.value
        // With no library chosen, every listed mount is shown.
        mountsMutable.value = all.filter { RockboxVolumes.mountName(it) != visible?.name }
    }

    companion object
}
