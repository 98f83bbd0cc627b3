/*
 * Puts an icon with a playback menu in the system tray, driven by the app's settings, playback and
 * licence state flows. Each flow is collected as Compose state, so a change in settings, track,
 * play status or licence recomposes the tray and rebuilds its tooltip and menu. The visibility
 * check comes first and returns before any tray state is created. Clicking the icon and the open
 * item both call onOpen. The playback items call into appState.playback and are disabled while
 * licenceWallStands reports true.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.rememberTrayState

import app.renlevo.android.model.PlaybackStatus
import app.renlevo.desktop.scenes.licenceWallStands

import java.awt.SystemTray

/**
 * The system tray icon and its menu.
 *
 * The tray is only shown when it is enabled in the settings **and** the platform
 * supports a system tray.
 *
 * The menu shows the current track as a disabled label, playback controls (previous,
 * play/pause, next), and items to open or quit the app.
 */
@Composable
@Suppress("FunctionNaming")
fun ApplicationScope.RenleVoTray(
    appState: AppState,
    onOpen: () -> Unit,
    onQuit: () -> Unit,
) {
    // The support probe runs once and is remembered across recompositions; an exception from the
    // probe counts as unsupported.
    val isSupported = remember { runCatching { SystemTray.isSupported() }.getOrDefault(false) }
    val settings by appState.settingsStore.state.collectAsState()

    // Returning here skips the Tray call, so turning the setting off removes the icon on the next
    // recomposition.
    if (!PlatformSupport.shouldShowTray(settings.showTrayIcon, isSupported)) return

    val trayState = rememberTrayState()
    val playerStateHolder = appState.playback.playbackState.collectAsState()
    // Behind the licence wall the playback items don't act.
    val licence by appState.licence.collectAsState()
    val playable = !licenceWallStands(licence)
    val currentTrack = playerStateHolder.value.track

    val painter = painterResource("renlevo-logo.png")

    val tooltipText = run {
        val isAnyTrack = currentTrack != null
        val isPlaying = playerStateHolder.value.isPlaying
        val isPaused = playerStateHolder.value.isPaused
        // The when lists IDLE, PAUSED and PLAYING with no else branch, so every status yields a
        // string; for a paused track titled Song the tooltip reads RenleVo: Song (paused).
        val state = PlaybackStatus.fromState(isAnyTrack, isPlaying, isPaused)
        when (state) {
            PlaybackStatus.IDLE -> "RenleVo"
            PlaybackStatus.PAUSED -> "RenleVo: ${currentTrack?.title} (paused)"
            PlaybackStatus.PLAYING -> "RenleVo: ${currentTrack?.title}"
        }
    }

    Tray(
        icon = painter,
        state = trayState,
        tooltip = tooltipText,
        onAction = onOpen,
        menu = {
            if (currentTrack != null) {
                // The title stands alone when the artist is null, otherwise the two are joined
                // with a dash: Song and Band give Song - Band.
                val label = currentTrack.title + (
                    if (
                        currentTrack.artist
                            != null
                    ) {
                        " - ${currentTrack.artist}"
                    } else {
                        ""
                    }
                    )
                Item(label, enabled = false, onClick = {})
                Separator()
            }

            Item(
                "Previous",
                enabled = playable,
                onClick = {
                    appState.playback.rewindOrStepBack()
                },
            )
            Item(
                if (playerStateHolder.value.isPlaying) "Pause" else "Play",
                enabled = playable,
                onClick = { appState.playback.togglePlay() },
            )
            Item(
                "Next",
                enabled = playable,
                onClick = {
                    appState.playback.next()
                },
            )
            Separator()
            Item("Open RenleVo", onClick = onOpen)
            Item("Quit", onClick = onQuit)
        },
    )
}
