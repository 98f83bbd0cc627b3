package app.renlevo.desktop.upnp

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.api.cast.CastDevice2
import app.renlevo.android.api.cast.SavedSpeaker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The speakers the "Play on" picker offers: those a search found, the saved ones (added by address
 * or renamed), and what is done to them. The searches run off the caller's thread.
 */
class CastService(
    private val discovery: SsdpDiscovery = SsdpDiscovery(),
    private val store: SpeakerStore = SpeakerStore(),
) {
    private val devicesFlow = MutableStateFlow<List<CastDevice>>(emptyList())
    private val scanningFlow = MutableStateFlow(false)
    private val savedFlow = MutableStateFlow(store.load())

    /** The renderers the last search found, and those added by address since. */
    val devices: StateFlow<List<CastDevice>> = devicesFlow.asStateFlow()

    /** True while a search runs. */
    val scanning: StateFlow<Boolean> = scanningFlow.asStateFlow()

    val savedSpeakers: StateFlow<List<SavedSpeaker>> = savedFlow.asStateFlow()

    /** Searches the network and asks each saved speaker at its address; the result replaces [devices]. */
    suspend fun scan(): List<CastDevice> =
        withContext(Dispatchers.IO) {
            scanningFlow.value = true
            try {
                discovery.discover(savedFlow.value.map { it.location }).also { devicesFlow.value = it }
            } finally {
                scanningFlow.value = false
            }
        }

    /**
     * The renderer known by [key], its description URL or its UDN: among the found ones, else a
     * saved speaker asked at its address. Null when none answers to it.
     */
    suspend fun findDevice(key: String): CastDevice? {
        devicesFlow.value.firstOrNull { it.id == key || it.udn == key }?.let { return it }
        val saved = savedFlow.value.firstOrNull { it.udn == key || it.location == key } ?: return null
        return withContext(Dispatchers.IO) { discovery.describe(saved.location) }
    }

    /**
     * Looks for a speaker at the typed [address] (a description URL or `host[:port]`); one that
     * answers is saved and listed. False when nothing there described itself as a speaker.
     */
    suspend fun addByAddress(address: String): Boolean {
        val device = withContext(Dispatchers.IO) { discovery.resolveAddress(address) } ?: return false
        val nickname = savedFlow.value.firstOrNull { it.udn == device.udn }?.nickname
        keep(SavedSpeaker(device.udn, device.name, device.id, nickname))
        devicesFlow.update { list -> list.filterNot { it.udn == device.udn } + device }
        return true
    }

    /** Gives [speaker] the name [nickname], saving it if it was not; a blank name takes the nickname away. */
    fun rename(speaker: CastDevice2, nickname: String) {
        keep(SavedSpeaker(speaker.udn, speaker.name, speaker.location, nickname.trim().ifEmpty { null }))
    }

    /** Drops [speaker] from the saved ones; a search still lists it when it answers. */
    fun forget(speaker: CastDevice2) {
        savedFlow.update { list -> list.filterNot { it.udn == speaker.udn } }
        store.save(savedFlow.value)
    }

    /** Saves [speaker] in place of a saved one with its UDN, or after the others. */
    private fun keep(speaker: SavedSpeaker) {
        savedFlow.update { list ->
            if (list.any { it.udn == speaker.udn }) list.map { if (it.udn == speaker.udn) speaker else it } else list + speaker
        }
        store.save(savedFlow.value)
    }
}
