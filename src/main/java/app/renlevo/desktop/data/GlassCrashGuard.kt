package app.renlevo.desktop.data

import java.nio.file.Files

/**
 * Marks in the data folder that frosted glass is in use. The window arms the guard while glass is
 * on and disarms it whenever it saves its state; a process killed with glass on leaves the mark,
 * and the next start sees it and keeps glass off.
 */
object GlassCrashGuard {
    private fun marker() = DataDirectories.dataDir().resolve("glass-armed")

    /** True when the mark is there: the last run that used glass did not end cleanly. */
    fun wasLeftArmed(): Boolean = Files.exists(marker())

    fun arm() {
        runCatching {
            Files.createDirectories(marker().parent)
            if (!Files.exists(marker())) Files.createFile(marker())
        }.onFailure { System.err.println("[RenleVo] could not arm the glass guard: ${it.message}") }
    }

    fun disarm() {
        runCatching { Files.deleteIfExists(marker()) }
            .onFailure { System.err.println("[RenleVo] could not disarm the glass guard: ${it.message}") }
    }
}
