package app.renlevo.desktop.system

import app.renlevo.desktop.data.DataDirectories
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The whole-UI scale saved as `uiScalePercent` in the settings file. Java reads its scale once,
 * when the window toolkit starts, so the saved value is handed over before that and a change
 * takes effect at the next start.
 */
object UiScale {

    private const val KEY = "uiScalePercent"

    /** The settings file, read here directly because this runs before any settings are loaded. */
    fun settingsFile(): Path = DataDirectories.dataDir().resolve("settings.json")

    /**
     * Sets `sun.java2d.uiScale` from the saved scale. A scale given on the java command line
     * wins, and without a saved scale the platform's own is kept.
     */
    fun applyBeforeToolkit() {
        if (System.getProperty("sun.java2d.uiScale") != null) return
        val percent = savedPercent() ?: return
        System.setProperty("sun.java2d.uiScale.enabled", "true")
        System.setProperty("sun.java2d.uiScale", (percent / 100.0).toString())
    }

    /** The saved scale in percent; null when automatic, unset or unreadable. */
    fun savedPercent(): Int? {
        val value = readSettings()?.get(KEY) as? JsonPrimitive ?: return null
        return value.intOrNull?.takeIf { it > 0 }
    }

    /**
     * Writes [percent] (null: automatic) into the settings file and keeps every other setting.
     * False, with the file untouched, when the file exists but can't be read as settings.
     */
    fun savePercent(percent: Int?): Boolean {
        val file = settingsFile()
        val settings = if (Files.exists(file)) readSettings() ?: return false else JsonObject(emptyMap())
        val value: JsonElement = percent?.let { JsonPrimitive(it) } ?: JsonNull
        val text = Json.encodeToString(JsonElement.serializer(), JsonObject(settings + (KEY to value)))
        Files.createDirectories(file.parent)
        // Written beside the file and moved over it, so a reader never sees half a file.
        val temp = Files.createTempFile(file.parent, "settings", ".tmp")
        Files.writeString(temp, text)
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return true
    }

    private fun readSettings(): JsonObject? = runCatching {
        Json.parseToJsonElement(Files.readString(settingsFile())).jsonObject
    }.getOrNull()
}
