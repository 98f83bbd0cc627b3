package app.renlevo.desktop.rockbox

import java.io.File

/**
 * What the player says about itself: its volume name, maker and model, screen size in pixels
 * (0 when the model is not known), serial number and Rockbox version. Read from
 * `.rockbox/rockbox-info.txt` (written by every Rockbox install) and, on an iPod,
 * `iPod_Control/Device/SysInfo`.
 */
data class TileText(
    val displayName: String,
    val manufacturer: String,
    val modelName: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val serial: String?,
    val firmware: String?,
) {
    /** The screen size as shown ("320×240"), or "Unknown". */
    val screen: String get() = if (screenWidth > 0) "$screenWidth×$screenHeight" else "Unknown"

    private data class Model(val manufacturer: String, val name: String, val width: Int, val height: Int)

    companion object {
        // Rockbox target names and what they are; the screen sizes decide which themes fit.
        private val models = mapOf(
            "ipodvideo" to Model("Apple", "iPod Video", 320, 240),
            "ipod6g" to Model("Apple", "iPod Classic", 320, 240),
            "ipodcolor" to Model("Apple", "iPod Color/Photo", 220, 176),
            "ipodnano1g" to Model("Apple", "iPod Nano (1st gen)", 176, 132),
            "ipodnano2g" to Model("Apple", "iPod Nano (2nd gen)", 176, 132),
            "ipodmini1g" to Model("Apple", "iPod Mini (1st gen)", 138, 110),
            "ipodmini2g" to Model("Apple", "iPod Mini (2nd gen)", 138, 110),
            "ipod4g" to Model("Apple", "iPod (4th gen)", 160, 128),
            "sansae200" to Model("SanDisk", "Sansa e200", 176, 220),
            "sansafuze" to Model("SanDisk", "Sansa Fuze", 220, 176),
            "sansafuzev2" to Model("SanDisk", "Sansa Fuze v2", 220, 176),
            "sansafuzeplus" to Model("SanDisk", "Sansa Fuze+", 240, 320),
            "sansaclipplus" to Model("SanDisk", "Sansa Clip+", 128, 64),
            "sansaclipzip" to Model("SanDisk", "Sansa Clip Zip", 96, 96),
            "gigabeatfx" to Model("Toshiba", "Gigabeat F/X", 240, 320),
        )

        /** The profile of [library]'s player; null when it has no readable `rockbox-info.txt`. */
        fun fromLibrary(library: MusicLibrary): TileText? {
            val info = readFields(File(library.rockboxDir, "rockbox-info.txt")) ?: return null
            val target = info["target"].orEmpty()
            val model = models[target.lowercase()]
            val sysInfo = readFields(File(library.rootDir, "iPod_Control/Device/SysInfo")).orEmpty()
            return TileText(
                displayName = library.name,
                manufacturer = info["manufacturer"] ?: model?.manufacturer ?: "Unknown",
                modelName = model?.name ?: target.ifEmpty { "Rockbox player" },
                screenWidth = model?.width ?: 0,
                screenHeight = model?.height ?: 0,
                serial = sysInfo["pszserialnumber"],
                firmware = info["version"],
            )
        }

        // "Key: value" lines, keys in lower case; null when the file cannot be read.
        private fun readFields(file: File): Map<String, String>? {
            val text = runCatching { file.readText() }.getOrNull() ?: return null
            return text.lineSequence()
                .mapNotNull { line ->
                    val key = line.substringBefore(':', "").trim()
                    if (key.isEmpty()) null else key.lowercase() to line.substringAfter(':').trim()
                }
                .filter { it.second.isNotEmpty() }
                .toMap()
        }
    }
}
