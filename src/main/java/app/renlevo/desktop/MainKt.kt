/*
 * Entry point that parses the command line and starts one of several launch modes: printed output,
 * the terminal client, the background service, a one-shot current-track command, or the desktop
 * window. The GUI path goes through startOrRaise, which takes the single-instance lock, then
 * windowApplication, which builds the main window, mini player, notice popup and tray around one
 * shared AppState. Window size and position come from the saved frame, clamped to the usable
 * screen. Hiding or exiting always calls saveState, which stores the session and frame and disarms
 * the glass crash guard. UiScale.applyBeforeToolkit is called before any window code runs.
 */
@file:JvmName("MainKt")

package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.renlevo.android.model.MediaItem
import app.renlevo.android.model.PanelLayout
import app.renlevo.android.model.TrackInfo
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.GlassController
import app.renlevo.desktop.data.GlassCrashGuard
import app.renlevo.desktop.data.ServerStore
import app.renlevo.desktop.data.ThemeMode
import app.renlevo.desktop.data.WindowFrame
import app.renlevo.desktop.data.WindowFrameStore
import app.renlevo.desktop.scenes.licenceWallStands
import app.renlevo.desktop.service.ServiceMain
import app.renlevo.desktop.system.CurrentTrackCommand
import app.renlevo.desktop.system.DesktopTextScaleRoot
import app.renlevo.desktop.system.MprisRaise
import app.renlevo.desktop.system.UiScale
import app.renlevo.desktop.system.WindowPlacementLog
import app.renlevo.desktop.system.WindowRect
import app.renlevo.desktop.system.WindowsRaise
import app.renlevo.desktop.system.fitWithin
import app.renlevo.desktop.system.frameToSave
import app.renlevo.desktop.system.inWindowUnits
import app.renlevo.desktop.system.placeWithin
import app.renlevo.desktop.system.usableScreen
import app.renlevo.desktop.system.usableScreenArea
import app.renlevo.desktop.tui.CliRequests
import app.renlevo.desktop.tui.InstanceLock
import app.renlevo.desktop.tui.RelaunchCommand
import app.renlevo.desktop.tui.TuiMain
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.first
import kotlin.system.exitProcess

/** Smallest window size before DPI fitting; the height includes the custom title bar. */
private val BASE_WINDOW_WIDTH = 820.dp
private val BASE_WINDOW_HEIGHT = 560.dp + TitleBarHeight
/** First-run window size before DPI fitting. */
private val WINDOW_WIDTH = 900.dp
private val WINDOW_HEIGHT = 560.dp + TitleBarHeight

/**
 * Dispatches on the parsed launch kind. A nonzero code ends the process through exitProcess; a
 * zero code lets main return normally.
 */
fun main(args: Array<String>) {
    // Only fills in the verbosity when it is unset, so a value passed with -D on the command line
    // still wins.
    if (System.getProperty("slf4j.internal.verbosity") == null) {
        System.setProperty("slf4j.internal.verbosity", "ERROR")
    }

    // Runs before argument parsing, so it happens for every launch mode below, including print and
    // service.
    ServerStore.install()

    when (val command = TuiMain.parse(args)) {
        is TuiMain.Launch.Print -> {
            println(command.text)
            // An exit code of 0 skips exitProcess, and main simply returns after printing.
            if (command.exitCode != 0) exitProcess(command.exitCode)
        }
        is TuiMain.Launch.Terminal -> {
            val code = TuiMain.run(command)
            if (code != 0) exitProcess(code)
        }
        is TuiMain.Launch.NoDisplay -> {
            // Query and config requests are answered without a display. A non-null result is an
            // exit code that ends the process before any client starts.
            CliRequests.handleQuery(command.request)?.let { exitProcess(it) }
            CliRequests.handleConfig(command.request)?.let { exitProcess(it) }

            if (command.showNotice) {
                System.err.println("RenleVo: no display found, starting the terminal client. --help for options.")
            }
            // The fallback picks either the terminal client or the GUI. Any other launch kind does
            // nothing, and main returns.
            when (val nav = command.fallback) {
                is TuiMain.Launch.Terminal -> {
                    // The original request is passed on so the terminal client can act on it after
                    // starting.
                    val code = TuiMain.run(nav, command.request)
                    if (code != 0) exitProcess(code)
                }
                is TuiMain.Launch.Gui -> {
                    // Runs before startOrRaise, so the scale is set before any AWT or Compose
                    // window code runs.
                    UiScale.applyBeforeToolkit()
                    startOrRaise(nav.safeMode, command.request)
                }
                else -> Unit
            }
        }
        TuiMain.Launch.Service -> ServiceMain.run()
        TuiMain.Launch.CurrentTrack -> exitProcess(CurrentTrackCommand.run())
        is TuiMain.Launch.Gui -> {
            UiScale.applyBeforeToolkit()
            startOrRaise(command.safeMode)
        }
    }
}

/**
 * Creates the data directories, then tries to take the instance lock. If another instance holds
 * the lock and an item is waiting to open, it prints the already-running message and exits with
 * the UNAVAILABLE code. If no item is waiting, it asks the running window to come forward and
 * returns without opening a window. Only the lock holder reaches windowApplication.
 */
private fun startOrRaise(safeMode: Boolean = false, pendingOpen: MediaItem? = null) {
    DataDirectories.ensureCreated()
    val status = InstanceLock.acquire()
    // Another instance holds the lock: a pending open cannot be served here.
    if (status is InstanceLock.Result.AlreadyRunning && pendingOpen != null) {
        val response = CliRequests.alreadyRunningResult(pendingOpen).message
        println(response)
        exitProcess(TrackInfo.Status.UNAVAILABLE.code)
    }
    if (status is InstanceLock.Result.AlreadyRunning) {
        // The || short-circuits, so the Windows raise is only tried when the MPRIS raise returns
        // false. The error is printed only if both fail.
        val raised = MprisRaise.raiseRunningWindow() || WindowsRaise.raiseRunningWindow()
        if (!raised) {
            System.err.println("RenleVo is already running on this account.")
        }
        return
    }
    windowApplication(safeMode, pendingOpen)
}

/** Smallest window size, DPI-fit within the visible screen area. */
fun defaultWindowSize(): DpSize {
    // The base size is converted into window units, then shrunk to fit the usable screen.
    val desired = DpSize(BASE_WINDOW_WIDTH, BASE_WINDOW_HEIGHT).inWindowUnits()
    return desired.fitWithin(usableScreen())
}

@OptIn(ExperimentalComposeUiApi::class)
private fun windowApplication(safeMode: Boolean, pendingOpen: MediaItem?) {
    application {
        val scope = rememberCoroutineScope()
        // AppState is created once per composition and tied to the composition's coroutine scope.
        val model = remember { AppState(scope) }
        LaunchedEffect(Unit) {
            // The pending item is opened once, after the first composition, so AppState already
            // exists, and never behind the licence wall: it waits for a key.
            model.licence.first { !licenceWallStands(it) }
            pendingOpen?.let { model.open(it) }
        }
        // Behind the licence wall the window opens with the wall, never the mini player.
        var miniPlayer by remember { mutableStateOf(model.settingsStore.current.openInMiniPlayerOnLaunch && !licenceWallStands(model.licence.value)) }
        var hiddenToTray by remember { mutableStateOf(false) }
        // Worked out once, at the first composition, from the tray and login settings and from
        // whether this launch came from login.
        val startMinimized = remember {
            val settings = model.settingsStore.current
            PlatformSupport.shouldStartMinimized(settings.startMinimizedToTray, settings.startAtLogin, PlatformSupport.launchedAtLogin())
        }
        /** Bumped on every restore so the window gains keyboard focus each time. */
        var focusRequest by remember { mutableStateOf(0) }
        // Holds the AWT window once the Window content first composes. Before that it is null, and
        // a focus request does nothing.
        val windowRef = remember { AtomicReference<ComposeWindow?>(null) }
        val frameStore = remember { WindowFrameStore() }
        val savedFrame = remember { frameStore.load() }
        val screenArea = remember { usableScreenArea() }

        // Saved dimensions are first raised to at least the default size, then fitted to the
        // screen. For example, a saved 600×400 frame grows to the default 820 wide and 560 plus
        // title bar high before fitting.
        val initialSize = if (savedFrame != null) {
            DpSize(
                savedFrame.width.dp.coerceAtLeast(defaultWindowSize().width),
                savedFrame.height.dp.coerceAtLeast(defaultWindowSize().height),
            ).fitWithin(usableScreen())
        } else {
            DpSize(WINDOW_WIDTH, WINDOW_HEIGHT).inWindowUnits().fitWithin(usableScreen())
        }
        val windowState = rememberWindowState(
            isMinimized = startMinimized,
            position = WindowPosition.PlatformDefault,
            size = initialSize,
        )
        // The window state starts minimized; this effect un-minimizes it and sets hiddenToTray
        // instead. The window then stays out of sight through its visible flag rather than being
        // minimized.
        if (startMinimized) {
            LaunchedEffect(Unit) {
                windowState.isMinimized = false
                hiddenToTray = true
            }
        }
        // Place the window once: the saved position if it still fits, else the platform default.
        remember {
            // Uses the initial size. placeWithin returns null when there is no saved position or
            // it no longer fits, and then the position stays PlatformDefault. The startup
            // placement is logged to stderr every launch.
            val size = windowState.size
            val savedPosition = savedFrame?.let { it.x.dp to it.y.dp }
            size.placeWithin(savedPosition, screenArea)?.let { (x, y) ->
                windowState.position = WindowPosition(x, y)
            }
            System.err.println(WindowPlacementLog.startup(savedFrame, screenArea, windowState))
        }

        // glassSetting follows the live setting. glassSuspended and glassActive below are fixed at
        // the first composition, so the window's transparent flag cannot change during a session.
        val glassSetting = model.settingsStore.state.collectAsState().value.frostedWindow
        // Glass stays off this session in safe mode or after a run that ended with it armed.
        val glassSuspended = remember {
            model.settingsStore.state.value.frostedWindow && (safeMode || GlassCrashGuard.wasLeftArmed())
        }
        val glassActive = remember {
            // Arms the guard before the window is shown. saveState disarms it, so a run that ends
            // without saveState leaves it armed, and the next launch sees wasLeftArmed and
            // suspends glass.
            val active = model.settingsStore.state.value.frostedWindow && !glassSuspended && !safeMode
            if (active) {
                GlassCrashGuard.arm()
            }
            active
        }
        LaunchedEffect(glassSuspended) {
            // Reports the suspension once, telling the model whether safe mode caused it.
            if (glassSuspended) model.reportGlassSuspended(safeMode)
        }

        fun saveState() {
            // A failure while persisting the session is swallowed, so the frame is still saved and
            // the guard still disarmed.
            runCatching { model.persistSession() }
            // Only an absolute position gives a rectangle. With PlatformDefault, current is null,
            // and frameToSave decides from the placement whether anything is saved.
            val position = windowState.position as? WindowPosition.Absolute
            val current = position?.let {
                WindowRect(it.x, it.y, windowState.size.width, windowState.size.height)
            }
            frameToSave(windowState.placement, current)?.let {
                frameStore.save(WindowFrame(it.x.value, it.y.value, it.width.value, it.height.value))
            }
            GlassCrashGuard.disarm()
        }

        fun exitApp() {
            saveState()
            exitApplication()
        }
        LaunchedEffect(Unit) {
            // Routes quit requests coming from the model through exitApp, so they also save state
            // first.
            model.onQuitRequest = ::exitApp
        }

        fun hideWindow() {
            saveState()
            // Closing the window never exits the app. It either hides the window to the tray or
            // minimizes it, depending on the platform's tray action.
            when (PlatformSupport.resolveTrayAction()) {
                TrayCloseAction.HIDE -> hiddenToTray = true
                TrayCloseAction.MINIMIZE -> windowState.isMinimized = true
            }
        }

        // Clears both the tray and mini-player states so the main window becomes visible again. It
        // re-arms glass, because saveState on hide disarmed it, and bumps focusRequest.
        fun restoreWindow() {
            hiddenToTray = false
            miniPlayer = false
            windowState.isMinimized = false
            if (glassActive) {
                GlassCrashGuard.arm()
            }
            focusRequest += 1
        }

        // Starts a fresh copy of the app once this JVM has shut down.
        fun relaunch() {
            // With no relaunch command, nothing happens and the app keeps running.
            val command = RelaunchCommand.build() ?: return
            // The hook starts the new process only during JVM shutdown, after exitApp has saved
            // state. The child gets the InstanceLock.RELAUNCH variable in its environment, its
            // output is discarded, and a failure to start it is swallowed.
            Runtime.getRuntime().addShutdownHook(Thread {
                runCatching {
                    ProcessBuilder(command)
                        .also { it.environment()[InstanceLock.RELAUNCH] = "1" }
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start()
                }
            })
            exitApp()
        }

        val raiseRequest by model.raiseRequests.collectAsState()
        // The key is the collected StateFlow value, so the window restores each time that value
        // changes to a non-empty one. An equal value repeated does not trigger it again.
        LaunchedEffect(raiseRequest) {
            if (raiseRequest.isNotEmpty()) restoreWindow()
        }
        LaunchedEffect(focusRequest) {
            // Skips the initial 0, so focus is only requested after a real restore.
            if (focusRequest > 0) {
                windowRef.get()?.let {
                    it.toFront()
                    it.requestFocus()
                }
            }
        }

        // The window is undecorated because TitleBar draws its own controls. It is transparent
        // only when glass was active at launch. It is hidden whenever the mini player is showing
        // or the app sits in the tray.
        Window(
            onCloseRequest = ::hideWindow,
            state = windowState,
            visible = !miniPlayer && !hiddenToTray,
            title = "RenleVo",
            icon = painterResource("renlevo-logo.png"),
            undecorated = true,
            transparent = glassActive,
            onPreviewKeyEvent = KeyEventFilter.instance,
        ) {
            LaunchedEffect(Unit) {
                windowRef.set(window)
            }
            LaunchedEffect(Unit) {
                // The minimum size is only set when the window starts floating. The dp values are
                // truncated straight to integer AWT pixels.
                if (windowState.placement == WindowPlacement.Floating) {
                    val minimum = defaultWindowSize()
                    window.minimumSize = java.awt.Dimension(minimum.width.value.toInt(), minimum.height.value.toInt())
                }
            }
            val settings = model.settingsStore.state.collectAsState().value
            LaunchedEffect(glassActive, glassSetting) {
                // Alpha is 0 only while glass is active and the setting is still on. Turning the
                // setting off mid-session makes the AWT background opaque black.
                window.background = java.awt.Color(0, 0, 0, if (glassActive && glassSetting) 0 else 255)
            }
            val glassReapply by GlassController.reapplyRequests.collectAsState()
            LaunchedEffect(glassActive, glassSetting, glassReapply) {
                // Runs again whenever glass state, the setting or a reapply request from
                // GlassController changes.
                BlurToggler(glassSetting, glassActive, this@Window).runSuspend()
            }
            val dark = when (settings.appearance) {
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
                ThemeMode.SYSTEM -> desktopDarkTheme()
            }
            CompositionLocalProvider(LocalGlassActive provides glassActive) {
                RenleVoTheme(dark, model.settingsStore.state.collectAsState().value.accent) {
                    val glassOpacity = model.settingsStore.state.collectAsState().value.frostIntensity
                    val base = if (dark) Color(0xFF000000) else Color(0xFFEFEFF4)
                    val background = if (glassActive) {
                        // Frost intensity is clamped to 0.4–1.0, so a setting of 0.2 still gives
                        // an alpha of 0.4. Without glass, the box stays transparent.
                        base.copy(alpha = glassOpacity.coerceIn(0.4f, 1.0f))
                    } else {
                        Color.Transparent
                    }
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(background)
                            .noiseOverlay(if (glassActive) 0.06f else 0.0f)
                            // The mouse "back" side button triggers in-app back navigation.
                            .onPointerEvent(PointerEventType.Press) { event ->
                                if (event.button == PointerButton.Back) {
                                    BackNavigation.onBack?.invoke()
                                }
                            }
                    ) {
                        var panelMode by remember { mutableStateOf(PanelLayout.Mode()) }
                        var compactWidth by remember { mutableStateOf(false) }
                        LaunchedEffect(compactWidth) {
                            // When the compact-width state changes and the current panel mode can
                            // no longer toggle, the mode resets to the default.
                            if (!PanelLayout.canToggle(panelMode, compactWidth)) panelMode = PanelLayout.Mode()
                        }
                        val panelExpanded = panelMode.expanded
                        var immersive by remember { mutableStateOf(false) }
                        Box(Modifier.fillMaxSize()) {
                            Column(Modifier.fillMaxSize()) {
                                if (!immersive) {
                                    Spacer(Modifier.fillMaxWidth().height(TitleBarHeight))
                                }
                                DesktopTextScaleRoot(model.settingsStore.state.collectAsState().value.textSizePercent) {
                                    DesktopApp(
                                        model,
                                        ::exitApp,
                                        ::hideWindow,
                                        { miniPlayer = true },
                                        {
                                            // Toggles between fullscreen and floating. Any other
                                            // placement goes to fullscreen.
                                            windowState.placement =
                                                if (windowState.placement == WindowPlacement.Fullscreen) {
                                                    WindowPlacement.Floating
                                                } else {
                                                    WindowPlacement.Fullscreen
                                                }
                                        },
                                        { immersive = it },
                                        { SwingUtilities.invokeLater { restoreWindow() } },
                                        panelExpanded,
                                        panelMode.floating,
                                        { compactWidth = it },
                                        { delta ->
                                            // Widens or narrows a floating window; returns the share of delta applied.
                                            if (windowState.placement != WindowPlacement.Floating) {
                                                0.dp
                                            } else {
                                                // Converts delta into window units, fits the new
                                                // width between the default minimum and the screen
                                                // width, and returns the delta scaled by the share
                                                // actually applied. For example, with a delta of 100
                                                // at scale 1, a current width of 900 and a clamp at
                                                // 950, the result is 50.
                                                val extra = DpSize(delta, 0.dp).inWindowUnits().width
                                                val current = windowState.size.width
                                                val width = WindowWidthFit.fit(
                                                    current,
                                                    extra,
                                                    usableScreen()?.width,
                                                    defaultWindowSize().width,
                                                )
                                                windowState.size = DpSize(width, windowState.size.height)
                                                delta * ((width - current) / extra)
                                            }
                                        },
                                    )
                                }
                            }
                            TitleBar(
                                windowState,
                                ::hideWindow,
                                PanelLayout.canToggle(panelMode, compactWidth),
                                { panelMode = PanelLayout.toggle(panelMode, compactWidth) },
                                RelaunchCommand.build()?.let { { relaunch() } },
                                immersive,
                                Modifier.align(Alignment.TopCenter),
                            )
                        }
                        // Sits in the bottom-right corner of the outer box, above the title bar
                        // and content.
                        WindowResizeGrip(windowState, Modifier.align(Alignment.BottomEnd))
                    }
                }
            }
        }

        if (miniPlayer) {
            // Both callbacks bring back the main window and close the mini player, because
            // restoreWindow clears miniPlayer.
            MiniPlayerWindow(model, ::restoreWindow, ::restoreWindow)
        }

        val notice by Notices.Popup.current().collectAsState()
        // The popup window exists only while a notice is present. It resolves its own dark flag,
        // because it lies outside the main window's theme.
        notice?.let { popup ->
            val settings by model.settingsStore.state.collectAsState()
            val dark = when (settings.appearance) {
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
                ThemeMode.SYSTEM -> desktopDarkTheme()
            }
            NoticeWindow(popup, dark, settings.accent)
        }

        // The tray is part of the application for its whole lifetime, and it can restore the
        // window or exit through the same save path.
        RenleVoTray(model, ::restoreWindow, ::exitApp)
    }
}
