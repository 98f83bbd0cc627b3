/*
 * Draws the "Play on" popup and reports what the user picks through callbacks, keeping no device
 * state of its own. The caller supplies the found devices, the scan flag, the active device or
 * server output and the saved speakers, and the rows are rebuilt from these on each recomposition.
 * Choosable rows call their callback and then onDismiss, while rows that are locked by a feature
 * flag or were not found get a null onClick and are drawn dimmed. The only local state is the
 * add-by-address box: its text, the notFound flag and the adding flag, which the Add press and its
 * coroutine read and write together. DeviceRow draws every choice the same way, marking the active
 * one and saved speakers.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.api.cast.CastDevice2
import app.renlevo.android.api.cast.CastDeviceNames
import app.renlevo.android.api.cast.SavedSpeaker
import app.renlevo.android.model.FeatureFlags
import app.renlevo.android.model.FeatureKind
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

import kotlinx.coroutines.launch

/** The "Play on" popup: this computer, the server's jukebox, and speakers on the network. */
@Composable
fun CastPicker(
    devices: List<CastDevice>,
    scanning: Boolean,
    activeDevice: CastDevice?,
    savedSpeakers: List<SavedSpeaker>,
    onSelectDevice: (CastDevice) -> Unit,
    onClose: () -> Unit,
    /** Shown under Jukebox, or null when there is no jukebox to offer. */
    jukeboxLabel: String? = null,
    /** The server output in use, or null when there is none. */
    activeOutput: String? = null,
    /** How loud the server is playing, from 0 to 1. */
    volume: Float = 1f,
    onJukebox: () -> Unit = {},
    onVolumeChange: (Float) -> Unit = {},
    /** Whether the network speakers are unlocked. */
    isPremium: Boolean = false,
    onRetry: () -> Unit,
    /** Checks a typed address for a speaker. */
    validateAddress: suspend (String) -> Boolean,
    onRenameSpeaker: (CastDevice2) -> Unit,
    onForgetSpeaker: (CastDevice2) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    // These two flags do not hide any rows. They only decide whether the jukebox and network rows
    // get a click handler, and which second line those rows show.
    val networkEnabled = FeatureFlags.isEnabled(FeatureKind.NETWORK_SPEAKERS, isPremium)
    val jukeboxEnabled = FeatureFlags.isEnabled(FeatureKind.JUKEBOX, isPremium)

    // What is being typed at the bottom of the list.
    val address = remember { mutableStateOf("") }

    // Whether the last address looked for did not answer as a speaker.
    val notFound = remember { mutableStateOf(false) }

    // Whether the typed address is being checked, so Add cannot be pressed twice.
    val adding = remember { mutableStateOf(false) }
    // This scope belongs to this composition, so an address check still running when the popup
    // leaves composition is cancelled and never writes its result.
    val scope = rememberCoroutineScope()

    // The same shape is given to shadow, clip and border so that all three follow the same
    // corners.
    val shape = RoundedCornerShape(AppShapes.cardRadius())

    // Modifier order matters here: the shadow comes before the clip so it is drawn outside the
    // rounded edge, the background and border follow the clip, and the padding comes last so only
    // the content is inset. The popup's width stays between 280 and 360 dp.
    Box(
        modifier =
            Modifier
                .widthIn(min = 280.dp, max = 360.dp)
                .shadow(12.dp, shape)
                .clip(shape)
                .background(colors.surface)
                .border(1.dp, colors.highlight, shape)
                .padding(Spacing.contentPadding()),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.spacingSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            // Heading, with a spinner while searching or a button to search again.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.spacingSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Play on",
                    style = Typography.labelStyle(),
                    color = colors.textPrimary,
                )
                // This weighted empty box takes the leftover width, which pushes the spinner or
                // refresh icon to the right edge.
                Box(Modifier.weight(1f))
                // While a scan runs, the spinner takes the place of the refresh icon, so onRetry
                // cannot be pressed again until scanning is false.
                if (scanning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = colors.primary,
                    )
                } else {
                    Icon(
                        Icons.Filled.Refresh,
                        contentDescription = "Look again",
                        tint = colors.textSecondary,
                        modifier =
                            Modifier
                                .size(16.dp)
                                .onPress(onRetry),
                    )
                }
            }

            // This row counts as active only when neither a cast device nor a server output is in
            // use. Its click calls onClose and then onDismiss.
            DeviceRow(
                icon = Icons.Filled.Computer,
                name = "This computer",
                detail = null,
                saved = false,
                active = activeDevice == null && activeOutput == null,
                onClick = {
                    onClose()
                    onDismiss()
                },
            )

            // The server's jukebox, when there is one.
            jukeboxLabel?.let { label ->
                DeviceRow(
                    icon = Icons.Filled.Storage,
                    name = "Jukebox",
                    detail =
                        if (jukeboxEnabled) {
                            // When the jukebox is unlocked the caller's label is the second line.
                            // Otherwise a fixed explanation is shown and onClick is null, so the
                            // row is dimmed and cannot be chosen.
                            label
                        } else {
                            "Plays songs from your library, not radio."
                        },
                    saved = false,
                    active = activeOutput != null,
                    onClick =
                        if (jukeboxEnabled) {
                            {
                                // The choice is reported before the popup is dismissed, as in
                                // every other choosable row.
                                onJukebox()
                                onDismiss()
                            }
                        } else {
                            null
                        },
                )

                // This note is shown whenever a jukebox label exists, whether or not the jukebox
                // is unlocked.
                Text(
                    text = "The server plays through its own speakers.",
                    style = Typography.bodyStyle(),
                    color = colors.textSecondary,
                    modifier =
                        Modifier.padding(
                            start = Spacing.startPadding,
                            bottom = Spacing.spacingSmall,
                        ),
                )

                // The server's volume, shown while it has an output in use.
                if (activeOutput != null) {
                    // The slider keeps its own level, seeded from volume and reset only when
                    // activeOutput changes. For example, with volume 0.4 a drag to 0.7 leaves
                    // level at 0.7. If the caller then passes 0.5 for the same output, the slider
                    // still shows 0.7.
                    val level = remember(activeOutput) { mutableStateOf(volume) }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.horizontalPadding),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Spacing.spacingMedium),
                    ) {
                        Icon(
                            Icons.Filled.Speaker,
                            contentDescription = "Server volume",
                            tint = colors.textSecondary,
                            modifier = Modifier.size(14.dp),
                        )
                        // The Slider's default range is 0 to 1, which matches volume. A drag
                        // updates only the local level, and onVolumeChange gets one final value
                        // when the gesture ends.
                        Slider(
                            value = level.value,
                            onValueChange = { level.value = it },
                            onValueChangeFinished = { onVolumeChange(level.value) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            // Speakers found on this network. They play only when network speakers
            // are unlocked; otherwise the row says so and does nothing.
            devices.forEach { device ->
                val saved = savedSpeakers.find { it.udn == device.udn }
                // This is null both when the device is not saved and when its saved entry has no
                // nickname.
                val nickname = saved?.nickname
                // The menu list comes from a lambda, and each item turns the found device into a
                // CastDevice2 only when it is clicked.
                contextMenuArea(
                    {
                        listOf(
                            MenuItem.ToggleItem("Rename") { onRenameSpeaker(CastDevice2.fromDevice(device)) },
                            MenuItem.ToggleItem("Forget") { onForgetSpeaker(CastDevice2.fromDevice(device)) },
                        )
                    },
                    false,
                ) {
                    // The row is marked saved when any saved entry has the same udn, and active
                    // when its id equals the active device's id.
                    DeviceRow(
                        icon = Icons.Filled.Speaker,
                        name = CastDeviceNames.displayName(device.udn, device.name, savedSpeakers),
                        // The device's own name when it has a nickname, otherwise its model.
                        detail =
                            when {
                                // The branches are checked in order, so a locked feature shows
                                // this explanation even for a speaker that has a nickname.
                                !networkEnabled -> {
                                    "Plays songs from your library, not radio."
                                }

                                // With a nickname, the device's reported name becomes the second
                                // line. Without one, the model name is shown instead.
                                nickname != null -> {
                                    device.name
                                }

                                else -> {
                                    device.modelName
                                }
                            },
                        saved = savedSpeakers.any { it.udn == device.udn },
                        active = activeDevice?.id == device.id,
                        onClick =
                            if (networkEnabled) {
                                {
                                    // The found device is passed as it is. Only the menu actions
                                    // convert it to CastDevice2.
                                    onSelectDevice(device)
                                    onDismiss()
                                }
                            } else {
                                null
                            },
                    )
                }
            }

            // Saved speakers this search did not find: dimmed, labeled, with Rename and Forget.
            CastDevice2.mergeSpeakers(savedSpeakers, devices).forEach { speaker ->
                val savedDevice = CastDevice2.fromSaved(speaker)
                // The CastDevice2 is built once per speaker on each pass, and both menu actions
                // receive that same object.
                contextMenuArea(
                    {
                        listOf(
                            MenuItem.ToggleItem("Rename") { onRenameSpeaker(savedDevice) },
                            MenuItem.ToggleItem("Forget") { onForgetSpeaker(savedDevice) },
                        )
                    },
                    false,
                ) {
                    // With a null onClick and active always false, these rows are always dimmed
                    // and cannot be chosen. Saved is true, so they still carry the "Saved" tag.
                    DeviceRow(
                        icon = Icons.Filled.Speaker,
                        name = CastDeviceNames.displayName(speaker.udn, speaker.name, savedSpeakers),
                        detail = "Not found. It may be off, or something else has its address.",
                        saved = true,
                        active = false,
                        onClick = null,
                    )
                }
            }

            // This message shows only after a scan has finished with no results. Saved speakers
            // that were not found can still appear above it.
            if (devices.isEmpty() && !scanning) {
                Text(
                    text = "No speakers or TVs answered on this network.",
                    style = Typography.bodyStyle(),
                    color = colors.textSecondary,
                    modifier =
                        Modifier.padding(
                            horizontal = Spacing.spacingMedium,
                            vertical = Spacing.spacingSmall,
                        ),
                )
                Text(
                    text = "Devices that are asleep do not answer. Wake one and look again.",
                    style = Typography.bodyStyle(),
                    color = colors.textSecondary,
                    modifier = Modifier.padding(horizontal = Spacing.spacingMedium),
                )
            }

            // Adding a speaker by typing its address.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = Spacing.spacingMedium),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.spacingMedium),
            ) {
                // Any edit clears notFound, so the error never stays shown over text that has not
                // been checked yet.
                BasicTextField(
                    value = address.value,
                    onValueChange = {
                        address.value = it
                        notFound.value = false
                    },
                    singleLine = true,
                    textStyle = Typography.bodyStyle().copy(color = colors.textPrimary),
                    cursorBrush = SolidColor(colors.cursor()),
                    decorationBox = { field ->
                        // A hint while the box is empty.
                        if (address.value.isEmpty()) {
                            // The hint is drawn before field(), so it sits under the inner text
                            // and disappears as soon as the text is not empty.
                            Text(
                                text = "192.168.0.42:49152",
                                style = Typography.bodyStyle(),
                                color = colors.textSecondary,
                            )
                        }
                        field()
                    },
                    modifier =
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(AppShapes.chipRadius))
                            .background(colors.inputBackground)
                            .padding(horizontal = Spacing.spacingMedium, vertical = 8.dp),
                )
                Text(
                    text = if (adding.value) "Adding…" else "Add",
                    style = Typography.bodyStyle(),
                    color = if (address.value.isNotBlank() && !adding.value) colors.primary else colors.textSecondary,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(AppShapes.chipRadius))
                            // Tries the typed address; nothing happens while one is being checked.
                            .onPress {
                                // Text made only of spaces is ignored, and so is a press while a
                                // check is running.
                                if (address.value.isNotBlank() && !adding.value) {
                                    adding.value = true
                                    notFound.value = false
                                    // The text is captured before the launch so that, once the
                                    // check returns, the code can tell whether the box was edited
                                    // while waiting.
                                    val typed = address.value
                                    scope.launch {
                                        val reachable = validateAddress(typed.trim())
                                        // adding is reset before the result is applied, so Add is
                                        // usable again whatever the answer. A typed address is
                                        // cleared only when it answered as a speaker. Otherwise
                                        // the text stays so it can be corrected. The result is
                                        // applied only while the text is still the one checked.
                                        adding.value = false
                                        if (address.value == typed) {
                                            if (reachable) address.value = ""
                                            notFound.value = !reachable
                                        }
                                    }
                                }
                            }
                            .padding(horizontal = Spacing.spacingMedium, vertical = 8.dp),
                )
            }

            // While notFound is true, the short message is shown in the error color. Any edit, or
            // a new press of Add, brings back the longer guidance.
            Text(
                text =
                    if (notFound.value) {
                        "Nothing at that address described itself as a speaker. A full .xml link works too."
                    } else {
                        "Search finds speakers that announce themselves by name. Many do not, so " +
                            "anything the search misses is added by typing its address. The address is " +
                            "on the speaker's own settings screen, or in your router's device list. A " +
                            "full .xml link is accepted. Right-click a speaker to rename or remove it."
                    },
                style = Typography.bodyStyle(),
                color = if (notFound.value) colors.error else colors.textSecondary,
                modifier =
                    Modifier.padding(
                        start = Spacing.spacingMedium,
                        end = Spacing.spacingMedium,
                        bottom = Spacing.spacingSmall,
                    ),
            )
        }
    }
}

/**
 * One choice in the picker.
 *
 * @param detail Second line, or null
 * @param saved Whether it is among the saved speakers
 * @param onClick What to do. Null leaves the row shown but not choosable
 */
@Composable
private fun DeviceRow(
    icon: ImageVector,
    name: String,
    detail: String?,
    saved: Boolean,
    active: Boolean,
    onClick: (() -> Unit)?,
) {
    val colors = AppTheme.colors
    // The clip comes before the background so the active highlight has rounded corners. onPress is
    // attached only when onClick is non-null, so a dimmed row ignores presses. Because the padding
    // comes after onPress, the whole padded area responds.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.chipRadius))
                .background(if (active) colors.highlight else Color.Transparent)
                // A row that cannot be chosen is dimmed.
                .alpha(if (onClick != null) 1f else 0.55f)
                .let { if (onClick != null) it.onPress(onClick) else it }
                .padding(horizontal = Spacing.spacingMedium, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.spacingMedium),
    ) {
        // An active row always shows CastConnected in the primary color, whatever icon was passed.
        // The icon has no description because the name is shown beside it.
        Icon(
            if (active) Icons.Filled.CastConnected else icon,
            contentDescription = null,
            tint = if (active) colors.primary else colors.textMuted,
            modifier = Modifier.size(18.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            // The name is drawn in the primary text color only on the active row, and muted on all
            // the others.
            Text(
                text = name,
                style = Typography.nameStyle,
                color = if (active) colors.textPrimary else colors.textMuted,
            )
            // When detail is null, the row has a single line.
            detail?.let {
                Text(text = it, style = Typography.bodyStyle(), color = colors.textSecondary)
            }
        }
        // The tag sits after the weighted column, so it stays at the right edge.
        if (saved) {
            Text(
                text = "Saved",
                style = Typography.bodyStyle(),
                color = colors.textSecondary,
            )
        }
    }
}
