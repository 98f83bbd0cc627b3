package app.renlevo.desktop

import java.util.concurrent.TimeUnit

private const val ANSWER_KEPT_NANOS = 5_000_000_000L

@Volatile
private var lastAnswer: Pair<Long, Boolean>? = null

/**
 * Whether the desktop is set to dark mode: GNOME's colour scheme (or a GTK theme named dark) on
 * Linux, AppsUseLightTheme in the registry on Windows, AppleInterfaceStyle on macOS. False when the
 * setting cannot be read. Composition asks on every pass, so an answer is kept for five seconds.
 */
fun desktopDarkTheme(): Boolean {
    val now = System.nanoTime()
    lastAnswer?.let { (at, dark) -> if (now - at < ANSWER_KEPT_NANOS) return dark }
    val dark = readDarkTheme(System.getProperty("os.name").orEmpty(), ::commandOutput)
    lastAnswer = now to dark
    return dark
}

/** The dark-mode setting of the system called [osName], read through [run] (null output = failed). */
internal fun readDarkTheme(osName: String, run: (List<String>) -> String?): Boolean {
    val os = osName.lowercase()
    return when {
        os.startsWith("windows") -> {
            val key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize"
            val out = run(listOf("reg", "query", key, "/v", "AppsUseLightTheme")) ?: return false
            val value = Regex("""AppsUseLightTheme\s+REG_DWORD\s+0x([0-9a-fA-F]+)""").find(out) ?: return false
            value.groupValues[1].toLong(16) == 0L
        }
        os.startsWith("mac") ->
            run(listOf("defaults", "read", "-g", "AppleInterfaceStyle"))?.trim().equals("Dark", ignoreCase = true)
        else -> {
            val schema = "org.gnome.desktop.interface"
            val scheme = run(listOf("gsettings", "get", schema, "color-scheme"))
            if (scheme != null && scheme.contains("dark", ignoreCase = true)) return true
            run(listOf("gsettings", "get", schema, "gtk-theme"))?.contains("dark", ignoreCase = true) == true
        }
    }
}

/** What [command] prints, or null when it cannot start, fails, or takes over two seconds. */
private fun commandOutput(command: List<String>): String? = try {
    val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    if (!process.waitFor(2, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        null
    } else if (process.exitValue() != 0) {
        null
    } else {
        process.inputStream.bufferedReader().readText()
    }
} catch (e: Exception) {
    null
}
