/*
 * Draws the sign-in form and hands it to the app state to connect. The form lives in a local
 * PairingFormState, seeded once from the last saved server address and user name. Every edit
 * replaces it with a changed copy passed down to the helper composables below. Connect, from the
 * button or Enter in any field, calls model.connect only when the form is complete and no attempt
 * is running. Watching model.connecting then tells a finished attempt apart: when it ends without
 * model.pairingError, onConnected runs.
 */
package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.scenes.ButtonStyle
import app.renlevo.desktop.scenes.ClipboardCopier
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * The sign-in screen: the server's address, a user name and password or an API key, and the
 * optional home-network address, extra HTTP headers and client certificate. Connect hands the
 * form to [AppState.connect]; a failure shows its message and hints. It stands instead of the
 * window's content while signed out, and over it when another server is added ([onCancel]).
 */
@Composable
fun PairingScene(model: AppState, onCancel: (() -> Unit)? = null, onConnected: () -> Unit = {}) {
    val colors = AppTheme.colors
    // Seeded only on first composition; later changes to the settings do not reach an open form.
    var form by remember {
        val settings = model.settingsStore.current
        mutableStateOf(PairingFormState(serverUrl = settings.lastServerUrl.orEmpty(), username = settings.lastUsername.orEmpty()))
    }
    val connecting by model.connecting.collectAsState()
    // Set by the first attempt seen, so the end of an attempt can be told from the first visit.
    var attempted by remember { mutableStateOf(false) }
    // Reruns on each change of connecting. On the first visit connecting is false and attempted is
    // false, so nothing fires. For an attempt, true sets attempted, then false with no
    // pairingError calls onConnected. A failed attempt leaves pairingError set, so no call is
    // made.
    LaunchedEffect(connecting) {
        if (connecting) attempted = true else if (attempted && model.pairingError == null) onConnected()
    }
    // In API key mode only the key must be filled; in password mode only the user name is
    // required, and a blank password still passes. A running attempt blocks a second one.
    val canConnect = !connecting && form.serverUrl.isNotBlank() &&
        (if (form.useApiKey) form.apiKey.isNotBlank() else form.username.isNotBlank())
    // Enter in every field runs this same lambda, so it re-checks canConnect itself; a disabled
    // button alone would not stop a connect started from a field.
    val connect = { if (canConnect) model.connect(form) }

    Box(Modifier.fillMaxSize().background(colors.background), contentAlignment = Alignment.Center) {
        // A fixed width keeps the form narrow in wide windows, and the scroll keeps the lower
        // sections reachable in short ones.
        Column(
            Modifier
                .width(480.dp)
                .verticalScroll(rememberScrollState())
                .padding(vertical = Spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Text("Connect to your server", style = Typography.displaySmall, color = colors.textPrimary)
            Text(
                "RenleVo plays the music of a Subsonic or OpenSubsonic server (Navidrome, Gonic, Airsonic and others).",
                style = Typography.body,
                color = colors.textSecondary,
            )
            FormField("Server address", form.serverUrl, "https://music.example.com", onDone = connect) {
                form = form.copy(serverUrl = it)
            }
            // Switching modes only changes which fields are shown; the hidden mode's values stay
            // in the form.
            AuthModeChooser(form.useApiKey) { form = form.copy(useApiKey = it) }
            if (form.useApiKey) {
                FormField("API key", form.apiKey, "From your server's user settings", secret = true, onDone = connect) {
                    form = form.copy(apiKey = it)
                }
            } else {
                FormField("User name", form.username, "", onDone = connect) { form = form.copy(username = it) }
                FormField("Password", form.password, "", secret = true, onDone = connect) { form = form.copy(password = it) }
            }

            SectionLabel("Home network address (optional)")
            FormField(null, form.alternateUrl, "http://192.168.1.10:4533", onDone = connect) { form = form.copy(alternateUrl = it) }
            Text(
                "Used instead of the server address while it answers, so music stays on your home network.",
                style = Typography.caption,
                color = colors.textSecondary,
            )

            SectionLabel("Extra HTTP headers")
            HeaderRows(form) { form = it }

            SectionLabel("Client certificate")
            CertificateRows(form, connect) { form = it }

            // The error and its details come from the model, not the form, so they stay shown
            // until the model clears them, even while the user edits.
            model.pairingError?.let { message -> ErrorText(message, model.pairingDetails) }

            Row(
                Modifier.fillMaxWidth().padding(top = Spacing.small),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Cancel button exists only when a caller gave onCancel, as when another
                // server is being added.
                if (onCancel != null) {
                    app.renlevo.desktop.scenes.Button("Cancel", ButtonStyle.SECONDARY, onCancel)
                }
                // canConnect both enables the button and gates the lambda, so the label can read
                // "Connecting…" while the button is disabled.
                primaryButton(if (connecting) "Connecting…" else "Connect", connect, canConnect)
            }
        }
    }
}

/** Password or API key: two segments, the chosen one filled. */
@Composable
private fun AuthModeChooser(useApiKey: Boolean, onChange: (Boolean) -> Unit) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(Shapes.buttonCorner)
    Row(Modifier.clip(shape).border(1.dp, colors.border, shape)) {
        // Each segment is a label with the flag it stands for; a segment is filled when its flag
        // equals useApiKey. A press reports that flag even if it is already chosen.
        listOf("Password" to false, "API key" to true).forEach { (label, apiKey) ->
            val chosen = useApiKey == apiKey
            Text(
                label,
                style = Typography.label,
                color = if (chosen) colors.onPrimary else colors.textPrimary,
                modifier = Modifier
                    .background(if (chosen) colors.primary else colors.surface)
                    .onPress { onChange(apiKey) }
                    .padding(horizontal = Spacing.large, vertical = Spacing.small),
            )
        }
    }
}

/** The header rows, each a name and a value with a remove button, and "Add header". */
@Composable
private fun HeaderRows(form: PairingFormState, onChange: (PairingFormState) -> Unit) {
    val colors = AppTheme.colors
    form.customHeaders.forEach { entry ->
        key(IdProperty1.instance(entry)) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // Edits go through replaceHeader on the form this call received, replacing
                    // only the entry whose id matches.
                    FormField(null, entry.key, "Name") { value -> onChange(form.replaceHeader(entry, entry.copy(key = value))) }
                }
                Box(Modifier.weight(1.4f)) {
                    FormField(null, entry.value, "Value") { value -> onChange(form.replaceHeader(entry, entry.copy(value = value))) }
                }
                Icon(
                    Icons.Filled.Close,
                    "Remove header",
                    Modifier.size(18.dp).onPress { onChange(form.copy(customHeaders = form.customHeaders - entry)) },
                    tint = colors.textSecondary,
                )
            }
        }
    }
    // Appends a new empty HeaderEntry, which shows as a blank name and value row.
    LinkText("Add header") { onChange(form.copy(customHeaders = form.customHeaders + PairingFormState.HeaderEntry())) }
}

/**
 * Matches by id rather than position or content, so two rows with the same name and value stay
 * distinct. If no id matches, the list is returned unchanged.
 */
private fun PairingFormState.replaceHeader(old: PairingFormState.HeaderEntry, new: PairingFormState.HeaderEntry) =
    copy(customHeaders = customHeaders.map { if (it.id == old.id) new else it })

/** The chosen .p12 / .pfx bundle and its password, or the button that picks one. */
@Composable
private fun CertificateRows(form: PairingFormState, onDone: () -> Unit, onChange: (PairingFormState) -> Unit) {
    val colors = AppTheme.colors
    val path = form.certificatePath
    // With no file chosen, only the picker link and a caption are shown, and the password field is
    // skipped.
    if (path == null) {
        LinkText("Choose a .p12 / .pfx file…") {
            // A cancelled dialog returns null and leaves the form untouched. An unreadable file is
            // still kept, with the error stored in the form and shown under the password field.
            pickCertificate()?.let { file ->
                onChange(
                    form.copy(
                        certificatePath = file.path,
                        clientCertificateError = if (file.canRead()) null else "RenleVo can't read ${file.name}.",
                    ),
                )
            }
        }
        Text("Only for servers that ask for one (mutual TLS).", style = Typography.caption, color = colors.textSecondary)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.medium), verticalAlignment = Alignment.CenterVertically) {
        Text(File(path).name, style = Typography.body, color = colors.textPrimary, modifier = Modifier.weight(1f))
        // Path, password and error are cleared together, so a later pick starts with an empty
        // password.
        LinkText("Remove") { onChange(form.copy(certificatePath = null, certificatePassword = "", clientCertificateError = null)) }
    }
    FormField("Certificate password", form.certificatePassword, "", secret = true, onDone = onDone) { onChange(form.copy(certificatePassword = it)) }
    form.clientCertificateError?.let { Text(it, style = Typography.caption, color = colors.error) }
}

/** The system's file chooser, for a client certificate; null when cancelled. */
private fun pickCertificate(): File? {
    // The dialog has no owner frame and opens for loading an existing file.
    val dialog = FileDialog(null as Frame?, "Choose a client certificate", FileDialog.LOAD)
    // Extensions are compared without regard to case, so "CERT.P12" and "cert.pfx" both match.
    dialog.setFilenameFilter { _, name -> name.endsWith(".p12", ignoreCase = true) || name.endsWith(".pfx", ignoreCase = true) }
    try {
        // Showing a modal FileDialog blocks until the user closes it. After that, file is null
        // when the dialog was cancelled.
        dialog.isVisible = true
        val name = dialog.file ?: return null
        return File(dialog.directory, name)
    } finally {
        // The dialog is disposed in finally, so its native resources are released on both the
        // cancel return and the normal return.
        dialog.dispose()
    }
}

/** The failure: its first line (message and hints) in the error colour, the attempt's details below, and "Copy details". */
@Composable
private fun ErrorText(message: String, details: Pair<String?, String?>) {
    val colors = AppTheme.colors
    // lines() of an empty message still yields one empty line, so first() below always has an
    // element.
    val lines = message.lines()
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.medium))
            .background(colors.error.copy(alpha = 0.12f))
            .padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // Only the first line takes the error colour; each further line is a smaller secondary
        // caption.
        Text(lines.first(), style = Typography.body, color = colors.error)
        lines.drop(1).forEach { Text(it, style = Typography.caption, color = colors.textSecondary) }
        // Only the non-null parts of the details pair are joined with a newline; when both are
        // null, an empty string is copied.
        LinkText("Copy details") { ClipboardCopier.copy(listOfNotNull(details.first, details.second).joinToString("\n")) }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, style = Typography.titleSmall, color = AppTheme.colors.textPrimary, modifier = Modifier.padding(top = Spacing.small))
}

@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    Text(text, style = Typography.label, color = AppTheme.colors.accent, modifier = Modifier.onPress(onClick).padding(vertical = Spacing.xs))
}

/** A labelled one-line field; [secret] hides what is typed, Enter runs [onDone]. */
@Composable
private fun FormField(
    label: String?,
    value: String,
    placeholder: String,
    secret: Boolean = false,
    onDone: () -> Unit = {},
    onChange: (String) -> Unit,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(Shapes.fieldCorner())
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        label?.let { Text(it, style = Typography.label, color = colors.textSecondary) }
        Box(
            Modifier.fillMaxWidth()
                .clip(shape)
                .background(colors.surface)
                .border(1.dp, colors.border, shape)
                .padding(horizontal = Spacing.medium, vertical = 10.dp),
        ) {
            // The placeholder is drawn in the same Box under the text field, showing through while
            // the value is empty.
            if (value.isEmpty()) Text(placeholder, style = Typography.body, color = colors.textTertiary)
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = Typography.body.copy(color = colors.textPrimary),
                cursorBrush = SolidColor(colors.accent),
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
