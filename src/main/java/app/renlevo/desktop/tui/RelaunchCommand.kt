package app.renlevo.desktop.tui

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** The command line that starts this program again, for a restart from the window. */
object RelaunchCommand {

    private const val MAIN_CLASS = "app.renlevo.desktop.MainKt"

    /**
     * The java binary, the class path, the main class and this start's own arguments as
     * [TuiMain.parse] read them (none when it didn't). Null when this JVM was not started on
     * RenleVo's main class (a build tool or a test runner) or no java binary or class path can be
     * found.
     */
    fun build(): List<String>? {
        val started = System.getProperty("sun.java.command").orEmpty().substringBefore(' ')
        if (started != MAIN_CLASS) return null
        val java = ProcessHandle.current().info().command().orElse(null)?.takeIf { isJava(Paths.get(it)) }
            ?: javaFromHome() ?: return null
        val classPath = System.getProperty("java.class.path")?.takeIf { it.isNotBlank() } ?: return null
        // The system's copy of the arguments is cut short by a long class path, so parse's is used.
        return listOf(java, "-cp", classPath, MAIN_CLASS) + TuiMain.startArguments.orEmpty()
    }

    private fun isJava(path: Path): Boolean =
        path.fileName?.toString()?.lowercase()?.removeSuffix(".exe") in setOf("java", "javaw")

    private fun javaFromHome(): String? {
        val home = System.getProperty("java.home") ?: return null
        return listOf("java", "java.exe").map { Paths.get(home, "bin", it) }
            .firstOrNull { Files.isExecutable(it) }?.toString()
    }
}
