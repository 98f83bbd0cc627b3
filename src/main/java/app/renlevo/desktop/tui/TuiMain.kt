package app.renlevo.desktop.tui

import app.renlevo.android.model.MediaItem
import app.renlevo.android.model.TrackInfo
import app.renlevo.desktop.licensing.LicenseState
import app.renlevo.desktop.scenes.licenceWallStands
import java.awt.GraphicsEnvironment

/**
 * The command line of RenleVo: [parse] turns the arguments into the [Launch] that `main` carries
 * out, and [run] starts the terminal client.
 */
object TuiMain {

    /** The version of RenleVo, printed by `--version` and sent to servers. */
    const val VERSION = "1.0.34"

    /** What one start of the program does. */
    sealed interface Launch {
        /** Print [text] and end with [exitCode]: help, version and usage errors. */
        data class Print(val text: String, val exitCode: Int) : Launch

        /** Run the terminal client. */
        data object Terminal : Launch

        /**
         * A start that carries a command-line [request], or one that found no display. `main`
         * answers queries and config changes itself; otherwise it goes on with [fallback], the
         * window or the terminal client, handing it the request. [showNotice] says the terminal
         * client was chosen because no display was found.
         */
        data class NoDisplay(val request: MediaItem?, val showNotice: Boolean, val fallback: Launch) : Launch

        /** Run without a window. */
        data object Service : Launch

        /** Print the track playing in the running RenleVo. */
        data object CurrentTrack : Launch

        /** Open the window; [safeMode] keeps Frosted Glass off. */
        data class Gui(val safeMode: Boolean) : Launch
    }

    /** Exit code of a usage error. */
    private const val USAGE_ERROR = 2

    /** Exit code of a terminal client start once the trial has finished. */
    private const val LICENCE_WALL = 1

    private const val UI_SCALE = "--ui-scale"

    /** The UI scales a command line may save, in percent. */
    private val UI_SCALE_RANGE = 50..400

    private val USAGE = """
        Usage: renlevo [OPTION]... [ITEM]

        Opens the RenleVo window, or the terminal client when no display is found.
        ITEM is something to open and play: a stream URL, a file, or an id the server knows.

        Options:
          --tui, --terminal      run the terminal client instead of the window
          --no-frosted-glass     open the window opaque and turn Frosted Glass off
          --ui-scale             print the saved UI scale
          --ui-scale=PERCENT     save the UI scale for the next start ($UI_SCALE_RANGE, or auto)
          --current-track        print the track the running RenleVo is playing
          --service              run without a window
          --version              print the version
          -h, --help             print this help

        Exit codes: 0 done (or playing), 1 the trial has finished, 2 usage error;
        --current-track and an ITEM that a running RenleVo can't take: 3 paused,
        4 stopped, 5 not available.
    """.trimIndent()

    /** This start's arguments once [parse] has read them, for [RelaunchCommand]. */
    internal var startArguments: List<String>? = null
        private set

    /** Reads [args], choosing the terminal client when this machine has no display. */
    fun parse(args: Array<String>): Launch {
        startArguments = args.toList()
        return parse(args, hasDisplay())
    }

    /**
     * Help and version answer as soon as they are met. `--service` and `--current-track` stand
     * alone; at most one ITEM or `--ui-scale` request is taken.
     */
    internal fun parse(args: Array<String>, display: Boolean): Launch {
        var terminal = false
        var safeMode = false
        var request: MediaItem? = null
        for (arg in args) {
            val next: MediaItem? = when {
                arg == "-h" || arg == "--help" -> return Launch.Print(USAGE, 0)
                arg == "--version" -> return Launch.Print("RenleVo $VERSION", 0)
                arg == "--service" || arg == "--current-track" -> {
                    if (args.size > 1) return usageError("$arg takes no other arguments")
                    return if (arg == "--service") Launch.Service else Launch.CurrentTrack
                }
                arg == "--tui" || arg == "--terminal" -> { terminal = true; null }
                arg == "--no-frosted-glass" -> { safeMode = true; null }
                arg == UI_SCALE -> MediaItem.Query(MediaItem.Setting.UI_SCALE)
                arg.startsWith("$UI_SCALE=") -> {
                    val value = arg.substringAfter('=')
                    val percent = if (value == "auto") null else value.toIntOrNull()?.takeIf { it in UI_SCALE_RANGE }
                        ?: return usageError("$UI_SCALE takes a percent from ${UI_SCALE_RANGE.first} to ${UI_SCALE_RANGE.last}, or auto: $value")
                    MediaItem.Config(MediaItem.Setting.UI_SCALE, percent)
                }
                arg.startsWith("-") -> return usageError("unknown option: $arg")
                else -> MediaItem.Open(arg)
            }
            if (next != null) {
                if (request != null) return usageError("only one item or request at a time: $arg")
                request = next
            }
        }
        // Without a display the terminal client is the only way left, said so unless asked for.
        val toTerminal = terminal || !display
        val showNotice = !terminal && !display
        val fallback = if (toTerminal) Launch.Terminal else Launch.Gui(safeMode)
        return when {
            request != null -> Launch.NoDisplay(request, showNotice, fallback)
            terminal -> Launch.Terminal
            !display -> Launch.NoDisplay(null, true, Launch.Terminal)
            else -> Launch.Gui(safeMode)
        }
    }

    /**
     * Runs the terminal client, playing [request] once signed in, and returns its exit code: 0
     * when the user quits. While another RenleVo runs on this account the client doesn't start,
     * and the answer is "already running" with [TrackInfo.Status.UNAVAILABLE]'s code. Once the
     * trial has finished it doesn't start either: it says so, as the window's licence wall does.
     */
    fun run(terminal: Launch.Terminal, request: MediaItem? = null): Int {
        if (licenceWallStands(LicenseState.current())) {
            System.err.println("RenleVo: your trial has finished. Enter a licence key in the RenleVo window to carry on.")
            return LICENCE_WALL
        }
        if (InstanceLock.acquire() is InstanceLock.Result.AlreadyRunning) {
            if (request != null) {
                println(CliRequests.alreadyRunningResult(request).message)
            } else {
                System.err.println("RenleVo is already running on this account.")
            }
            return TrackInfo.Status.UNAVAILABLE.code
        }
        return TerminalClient.start(request)
    }

    private fun usageError(problem: String) = Launch.Print("renlevo: $problem\n\n$USAGE", USAGE_ERROR)

    /**
     * A window needs a graphics environment, and on Linux and other X11/Wayland systems a
     * display to connect to.
     */
    private fun hasDisplay(): Boolean {
        if (GraphicsEnvironment.isHeadless()) return false
        val os = System.getProperty("os.name").orEmpty().lowercase()
        if (os.contains("win") || os.contains("mac")) return true
        return listOf("DISPLAY", "WAYLAND_DISPLAY").any { !System.getenv(it).isNullOrBlank() }
    }
}
