package app.renlevo.desktop.upnp

import app.renlevo.android.api.cast.SavedSpeaker
import app.renlevo.desktop.data.DataDirectories
import java.nio.file.Files
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Keeps the saved speakers in speakers.json in the data folder. */
class SpeakerStore {
    private val serializer = ListSerializer(SavedSpeaker.serializer())

    private fun file() = DataDirectories.dataDir().resolve("speakers.json")

    /** The saved speakers; empty when none were saved or the file can't be read. */
    fun load(): List<SavedSpeaker> = runCatching {
        Json.decodeFromString(serializer, Files.readString(file()))
    }.getOrDefault(emptyList())

    /** Saves [speakers]; a failure is reported on stderr and otherwise ignored. */
    fun save(speakers: List<SavedSpeaker>) {
        runCatching {
            Files.createDirectories(file().parent)
            Files.writeString(file(), Json.encodeToString(serializer, speakers))
        }.onFailure { System.err.println("[upnp] could not save the speakers: ${it.message}") }
    }
}
