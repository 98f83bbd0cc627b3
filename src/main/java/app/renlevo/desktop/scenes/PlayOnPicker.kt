package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.android.api.cast.CastDevice2
import app.renlevo.android.api.cast.CastDeviceNames
import app.renlevo.desktop.AppState
import app.renlevo.desktop.CastToReference
import app.renlevo.desktop.ClearCastErrorRef
import app.renlevo.desktop.PlayHereRef
import app.renlevo.desktop.ToggleJukeboxRef
import app.renlevo.desktop.upnp.CastOutputs
import kotlinx.coroutines.launch

/**
 * The "Play on" picker of [model] in a popup below its button: a search for speakers starts as it
 * opens, and the server is asked for its jukebox. Rename hands the speaker to [onRename], whose
 * prompt the page draws.
 */
@Composable
fun PlayOnPopup(model: AppState, onRename: (CastDevice2) -> Unit, onDismiss: () -> Unit) {
    val devices by model.castService.devices.collectAsState()
    val scanning by model.castService.scanning.collectAsState()
    val saved by model.castService.savedSpeakers.collectAsState()
    val output by model.castOutputs.output.collectAsState()
    val jukeboxLabel by model.castOutputs.jukeboxLabel.collectAsState()
    val gain by model.castOutputs.jukeboxGain.collectAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        launch { model.castOutputs.refreshJukebox() }
        model.castService.scan()
    }
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(0, 40),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // isPremium stays at the picker's default: nothing in this build makes a copy premium, so
        // the jukebox and the speakers show locked.
        CastPicker(
            devices = devices,
            scanning = scanning,
            activeDevice = (output as? CastOutputs.Output.Speaker)?.device,
            savedSpeakers = saved,
            onSelectDevice = CastToReference(model),
            onClose = PlayHereRef(model),
            jukeboxLabel = jukeboxLabel,
            activeOutput = (output as? CastOutputs.Output.Jukebox)?.label,
            volume = gain,
            onJukebox = ToggleJukeboxRef(model),
            onVolumeChange = { model.playback.setVolume(it) },
            onRetry = { scope.launch { model.castService.scan() } },
            validateAddress = model.castService::addByAddress,
            onRenameSpeaker = {
                onDismiss()
                onRename(it)
            },
            onForgetSpeaker = model.castService::forget,
            onDismiss = onDismiss,
        )
    }
}

/** Asks for a new name for [speaker]; an empty one takes its nickname away. */
@Composable
fun RenameSpeakerPrompt(model: AppState, speaker: CastDevice2, onDismiss: () -> Unit) {
    val saved by model.castService.savedSpeakers.collectAsState()
    NamePrompt(
        title = "Rename speaker",
        confirmText = "Rename",
        initialName = CastDeviceNames.displayName(speaker.udn, speaker.name, saved),
        placeholder = speaker.name,
        supportingText = "Leave it empty to use the name it gives itself.",
        allowEmpty = true,
        onSubmit = { name ->
            model.castService.rename(speaker, name)
            onDismiss()
        },
        onDismiss = onDismiss,
    )
}

/** Says why a speaker or the jukebox stopped and playback came back to this computer. */
@Composable
fun CastErrorPrompt(model: AppState) {
    val message by model.castError.collectAsState()
    message?.let { MessagePrompt("Playing on this computer again", it, ClearCastErrorRef(model)::invokeClearCast) }
}
