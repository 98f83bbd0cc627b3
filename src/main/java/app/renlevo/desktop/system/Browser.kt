/*
 * Tries the platform desktop's browse action first and, when that is unsupported or throws, starts
 * the operating system's own opener command.
 */
package app.renlevo.desktop.system

import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.net.URI
import java.util.Locale

/** Opens web pages in the user's browser. */
object Browser {
    /** Opens [url]; false when no browser could be started. */
    fun open(url: String): Boolean {
        // Any exception here, such as a malformed URI or a failed browse, becomes false, so the
        // command fallback still runs.
        val viaDesktop = runCatching {
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
            ) {
                Desktop.getDesktop().browse(URI(url))
                true
            } else {
                false
            }
        }.getOrDefault(false)
        if (viaDesktop) return true
        val os = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
        val command = when {
            os.contains("win") -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            os.contains("mac") -> listOf("open", url)
            else -> listOf("xdg-open", url)
        }
        return runCatching {
            // Output is merged and discarded so the child can't fill a pipe; true means only that
            // the process started.
            ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            true
        }.getOrDefault(false)
    }
}
