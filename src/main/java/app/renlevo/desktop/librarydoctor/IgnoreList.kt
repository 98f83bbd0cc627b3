package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryDoctorIgnoredItem
import app.renlevo.android.api.librarydoctor.LibraryDoctorLookup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The albums and artists the Library Doctor leaves out, kept in [store]. [onChange] runs after
 * every change, so the findings can be filtered again.
 */
class IgnoreList(private val store: ServerConfigStore, private val onChange: () -> Unit = {}) {
    private val lookup = MutableStateFlow(load())

    val state: StateFlow<LibraryDoctorLookup> = lookup.asStateFlow()

    /** Leaves album [id] out; [artist] is shown beside its [name]. Ignoring it twice keeps one entry. */
    fun ignoreAlbum(id: String, name: String, artist: String) = change {
        it.copy(ignoredAlbums = it.ignoredAlbums.filterNot { item -> item.id == id } + LibraryDoctorIgnoredItem(id, name, artist))
    }

    fun unignoreAlbum(id: String) = change { it.copy(ignoredAlbums = it.ignoredAlbums.filterNot { item -> item.id == id }) }

    fun ignoreArtist(id: String, name: String) = change {
        it.copy(ignoredArtists = it.ignoredArtists.filterNot { item -> item.id == id } + LibraryDoctorIgnoredItem(id, name))
    }

    fun unignoreArtist(id: String) = change { it.copy(ignoredArtists = it.ignoredArtists.filterNot { item -> item.id == id }) }

    @Synchronized
    private fun change(update: (LibraryDoctorLookup) -> LibraryDoctorLookup) {
        val next = update(lookup.value)
        if (next == lookup.value) return
        store.write(ServerConfigStore.IGNORED, Json.encodeToString(LibraryDoctorLookup.serializer(), next))
        lookup.value = next
        onChange()
    }

    private fun load(): LibraryDoctorLookup = store.read(ServerConfigStore.IGNORED)
        ?.let { runCatching { Json.decodeFromString(LibraryDoctorLookup.serializer(), it) }.getOrNull() }
        ?: LibraryDoctorLookup()
}
