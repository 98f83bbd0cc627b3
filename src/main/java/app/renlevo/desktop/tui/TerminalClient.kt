package app.renlevo.desktop.tui

import app.renlevo.android.model.MediaItem
import app.renlevo.android.model.TrackInfo
import app.renlevo.desktop.AppState
import app.renlevo.desktop.ApplyFlagSetCoroutine
import app.renlevo.desktop.StartupDestination
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.player.EngineStatus
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import com.googlecode.lanterna.screen.TerminalScreen
import com.googlecode.lanterna.terminal.DefaultTerminalFactory
import com.googlecode.lanterna.terminal.ansi.UnixLikeTerminal
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** What every screen of the client works with. */
internal class ClientContext(
    val app: AppState,
    val scope: CoroutineScope,
    private val post: (() -> Unit) -> Unit,
    val status: (String, StatusKind) -> Unit,
) {
    /**
     * Runs [block] in the background and hands its result to [done] on the client's thread,
     * between two frames. A failure goes to the status line as "Couldn't load [what]".
     */
    fun <T> load(what: String, block: suspend () -> T, done: (T) -> Unit) {
        scope.launch {
            val result = runCatching { block() }
            post {
                result.onSuccess(done).onFailure { status("Couldn't load $what: ${it.message ?: it::class.simpleName}", StatusKind.TROUBLE) }
            }
        }
    }
}

/** One of the client's screens, drawn between the tab row and the player row. */
internal interface ClientScreen {
    /** True while text is typed, so every key goes to the screen before the client's own keys. */
    val typing: Boolean get() = false

    /** Takes [key]; false when the screen has no use for it. */
    fun handleKey(key: KeyStroke): Boolean

    /** Draws the [height] rows from [top]; returns where the caret goes, or null for none. */
    fun draw(screen: Screen, top: Int, height: Int): TerminalPosition?

    /** The screen's keys and what they do, for the bottom row. */
    fun hints(): List<Pair<String, String>>
}

/**
 * The terminal client: sign-in while no server is known, the first-run setup, then the screens of
 * [ScreenId] under a tab row, with the player on the second-last row and messages or key hints on
 * the last. [request] plays once the screens show.
 */
internal class TerminalClient(
    private val app: AppState,
    scope: CoroutineScope,
    private val request: MediaItem?,
) {
    private val actions = ConcurrentLinkedQueue<() -> Unit>()

    private class Status(val text: String, val kind: StatusKind, val atMs: Long)

    @Volatile
    private var status: Status? = null

    private val context = ClientContext(app, scope, actions::add) { text, kind -> status = Status(text, kind, System.currentTimeMillis()) }
    private val screens: Map<ScreenId, ClientScreen> = mapOf(
        ScreenId.BROWSE to BrowseScreen(context),
        ScreenId.NOW_PLAYING to NowPlayingScreen(context),
        ScreenId.LISTENING to ListeningScreen(context),
        ScreenId.DOWNLOADS to DownloadsScreen(context),
    )
    private val signIn = SignInScreen(context)

    /** The setup while it shows, with the theme it started in. */
    private var setup: Pair<TuiSetupScreen, TuiTheme>? = null
    private var requestOpened = request == null
    private var current = ScreenId.BROWSE
    private var quit = false

    /** Runs on [lanterna] until the user quits. */
    fun run(lanterna: TerminalScreen) {
        while (!quit) {
            while (true) actions.poll()?.invoke() ?: break
            var key = lanterna.pollInput()
            while (key != null && !quit) {
                handleKey(key)
                key = lanterna.pollInput()
            }
            if (quit) break
            lanterna.doResizeIfNecessary()
            draw(lanterna)
            Thread.sleep(FRAME_MS)
        }
    }

    private fun signedIn() = app.serverConfig.value != null

    private fun handleKey(key: KeyStroke) {
        if (key.keyType == KeyType.EOF || (key.isCtrlDown && key.character?.lowercaseChar() == 'c')) {
            quit = true
            return
        }
        setup?.let { (screen, _) ->
            when (val result = screen.handleKey(key)) {
                TuiSetupScreen.ScreenResult.None -> Unit
                TuiSetupScreen.ScreenResult.Quit -> quit = true
                TuiSetupScreen.ScreenResult.Finished -> finishSetup(ScreenId.BROWSE)
                is TuiSetupScreen.ScreenResult.Open -> finishSetup(result.screen)
            }
            return
        }
        if (!signedIn()) {
            signIn.handleKey(key)
            return
        }
        val screen = screens.getValue(current)
        if (screen.typing && screen.handleKey(key)) return
        val char = key.character.takeIf { key.keyType == KeyType.Character && !key.isCtrlDown && !key.isAltDown }
        when {
            key.keyType == KeyType.Tab -> current = ScreenId.entries[(current.ordinal + 1) % ScreenId.entries.size]
            key.keyType == KeyType.ReverseTab -> current = ScreenId.entries[(current.ordinal + ScreenId.entries.size - 1) % ScreenId.entries.size]
            char == 'q' -> quit = true
            char != null && char in '1'..'0' + ScreenId.entries.size -> current = ScreenId.entries[char - '1']
            char == ' ' -> app.playback.togglePlay()
            char == '>' -> app.playback.next()
            char == '<' -> app.playback.previous()
            else -> screen.handleKey(key)
        }
    }

    /** Setup is over (finished, skipped, or left for [next]): it is not offered again. */
    private fun finishSetup(next: ScreenId) {
        setup = null
        current = next
        context.scope.launch { ApplyFlagSetCoroutine(app).invokeWithScope(this) }
        app.dismissStartupDestination()
    }

    private fun draw(lanterna: TerminalScreen) {
        // Signed in on a first run (or after "run setup again"), the setup shows as in the window;
        // then the request plays.
        if (setup == null && signedIn() && app.startupDestination.value == StartupDestination.SETUP_WIZARD) {
            val theme = TuiTheme.of(app.settingsStore.current)
            setup = TuiSetupScreen(app, theme, context.scope, context.status) to theme
        }
        if (signedIn() && !app.connecting.value && setup == null && !requestOpened) {
            requestOpened = true
            current = ScreenId.NOW_PLAYING
            context.scope.launch {
                app.announce(request!!) { info ->
                    context.status(info.describe(), if (info.status == TrackInfo.Status.UNAVAILABLE) StatusKind.TROUBLE else StatusKind.ORDINARY)
                }
            }
        }
        val theme = setup?.second ?: TuiTheme.of(app.settingsStore.current)
        val screen = Screen(lanterna.newTextGraphics(), theme)
        val palette = theme.palette()
        screen.clearRect(0, 0, screen.width, screen.height, if (palette.accented) palette.background else theme.plainText())
        lanterna.cursorPosition = when {
            setup != null -> setup!!.first.draw(screen).also { drawStatus(screen, null) }
            !signedIn() -> signIn.draw(screen).also { drawStatus(screen, SIGN_IN_KEYS) }
            else -> drawMain(screen)
        }
        lanterna.refresh()
    }

    private fun drawMain(screen: Screen): TerminalPosition? {
        val theme = screen.theme()
        val palette = theme.palette()
        screen.drawText(1, 0, "RenleVo", palette.highlight, bold = true)
        var x = 10
        for (id in ScreenId.entries) {
            val label = " ${id.ordinal + 1} ${id.title} "
            when {
                id != current -> screen.drawText(x, 0, label, palette.muted)
                palette.accented -> screen.drawText(x, 0, label, palette.buttonText, palette.highlight, bold = true)
                else -> screen.drawText(x, 0, label, theme.buttonBackground(), bold = true, underline = true)
            }
            x += screen.textWidth(label) + 1
        }
        app.serverConfig.value?.baseUrl?.let { url ->
            val shown = screen.fitText(url, screen.width - x - 2)
            if (shown.isNotEmpty()) screen.putText(0, shown, screen.width - 2, palette.muted)
        }
        val screenOf = screens.getValue(current)
        val cursor = screenOf.draw(screen, 2, (screen.height - 5).coerceAtLeast(0))
        drawPlayer(screen, screen.height - 2)
        drawStatus(screen, screenOf.hints())
        return cursor
    }

    /** The track or station playing, its state, and the time. */
    private fun drawPlayer(screen: Screen, row: Int) {
        val theme = screen.theme()
        val palette = theme.palette()
        val state = app.playback.playbackState.value
        (state.engineStatus as? EngineStatus.Failed)?.let {
            screen.drawText(1, row, screen.fitText(it.message, screen.width - 2), theme.trouble())
            return
        }
        val track = state.track
        val stream = state.streamInfo
        if (track == null && stream == null) {
            screen.drawText(1, row, "Nothing playing", palette.muted)
            return
        }
        val icon = when {
            state.isPlaying -> if (theme.ascii) ">" else "▶"
            state.isEnded -> if (theme.ascii) "[]" else "■"
            else -> if (theme.ascii) "||" else "❚❚"
        }
        val time = if (track != null) {
            "${clock(app.playback.livePositionMs())} / ${clock(state.durationMs)}"
        } else {
            "live"
        }
        val volume = "vol ${(app.playback.volumeStateFlow().value * 100).toInt()}%"
        val right = "$time  $volume"
        screen.drawText(1, row, icon, palette.highlight, bold = true)
        val title = track?.let { listOfNotNull(it.title, it.artist).joinToString(" – ") }
            ?: listOfNotNull(stream?.streamTitle, stream?.stationName).joinToString(" – ")
        screen.drawText(4, row, screen.fitText(title, screen.width - screen.textWidth(right) - 8), palette.title, bold = true)
        screen.putText(row, right, screen.width - 2, palette.muted)
    }

    /** A recent message, or else [hints] (none while null) and, once signed in, the client's keys. */
    private fun drawStatus(screen: Screen, hints: List<Pair<String, String>>?) {
        val theme = screen.theme()
        val row = screen.height - 1
        val message = status?.takeIf { System.currentTimeMillis() - it.atMs < STATUS_MS }
        if (message != null) {
            val color = if (message.kind == StatusKind.TROUBLE) theme.trouble() else theme.palette().title
            screen.drawText(1, row, screen.fitText(message.text, screen.width - 2), color)
            return
        }
        val all = when {
            hints == null -> return
            signedIn() -> hints + CLIENT_KEYS
            else -> hints
        }
        var x = 1
        for ((key, label) in all) {
            val width = screen.textWidth(key) + 1 + screen.textWidth(label)
            if (x + width > screen.width - 1) break
            screen.drawText(x, row, key, theme.palette().title, bold = true)
            screen.drawText(x + screen.textWidth(key) + 1, row, label, theme.palette().muted)
            x += width + 3
        }
    }

    companion object {
        private const val FRAME_MS = 50L
        /** How long a message stays on the bottom row. */
        private const val STATUS_MS = 6_000L
        private val SIGN_IN_KEYS = listOf("Tab" to "next field", "Enter" to "sign in", "Ctrl+C" to "quit")
        private val CLIENT_KEYS = listOf("q" to "quit", "1-4" to "screens", "Space" to "pause", "< >" to "prev/next")

        /** m:ss, or h:mm:ss from an hour. */
        fun clock(ms: Long): String {
            val seconds = (ms / 1000).coerceAtLeast(0)
            val h = seconds / 3600
            val m = seconds / 60 % 60
            val s = seconds % 60
            return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
        }

        /**
         * Starts the session and the client on this terminal and runs it until the user quits.
         * While it runs, stdout and stderr go to `terminal-client.log` in the data folder, so that
         * nothing prints over the screen.
         */
        fun start(request: MediaItem?): Int {
            val terminalOut = PrintStream(FileOutputStream(FileDescriptor.out), true)
            val savedOut = System.out
            val savedErr = System.err
            val log = PrintStream(FileOutputStream(DataDirectories.ensureCreated().resolve("terminal-client.log").toFile(), true), true)
            val terminal = DefaultTerminalFactory(terminalOut, System.`in`, Charsets.UTF_8)
                .setForceTextTerminal(true)
                // Ctrl+C comes in as a key, so that the client quits the way it quits on q.
                .setUnixTerminalCtrlCBehaviour(UnixLikeTerminal.CtrlCBehaviour.TRAP)
                .createTerminal()
            val lanterna = TerminalScreen(terminal)
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            System.setOut(log)
            System.setErr(log)
            try {
                lanterna.startScreen()
                val app = AppState(scope)
                try {
                    TerminalClient(app, scope, request).run(lanterna)
                } finally {
                    app.playback.release()
                    // OkHttp's threads would keep the JVM up for another minute after main returns.
                    app.okHttpClient().dispatcher.executorService.shutdown()
                    app.okHttpClient().connectionPool.evictAll()
                }
            } finally {
                runCatching { lanterna.stopScreen() }
                scope.cancel()
                System.setOut(savedOut)
                System.setErr(savedErr)
                log.close()
            }
            return 0
        }
    }
}
