package app.renlevo.desktop.rockbox

// Ejects a mounted volume with the platform's command.
object VolumeEjector {
    // Runs the eject command and ignores failures.
    fun eject(path: String) {
        val cmd = listEjectCommand(path)
        if (cmd.isEmpty()) return
        runCatching {
            ProcessBuilder(cmd).start().waitFor()
        }
    }

    // Selects the platform-native command for path.
    fun listEjectCommand(path: String, windows: Boolean = RockboxVolumes.isWindows()): List<String> {
        if (!windows) return listOf("gio", "mount", "-u", path)
        // Trailing separators are removed, so "E:\" becomes "E:"; a path made only of separators
        // gives no command.
        val trimmed = path.trimEnd('\\', '/')
        if (trimmed.isBlank()) return emptyList()
        // Doubling single quotes keeps the name inside the PowerShell single-quoted literal.
        val safeName = trimmed.replace("'", "''")
        val script = "(New-Object -comObject Shell.Application)" +
            ".Namespace(17).ParseName('$safeName').InvokeVerb('Eject')"
        return listOf("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
    }
}
