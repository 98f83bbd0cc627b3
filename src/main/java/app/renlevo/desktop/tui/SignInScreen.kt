/*
 * Holds the four typed values and the selected index as the screen's only state. handleKey moves
 * the selection, edits the selected field and calls signIn, which hands the values to the app's
 * connect as a PairingFormState. draw renders the form, the button and any pairing error each
 * frame, and returns where the caret belongs.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.PairingFormState
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType

/**
 * Sign-in to a server, shown while none is known: its address, and a username and password or an
 * API key. Tab and the arrows move between the fields, Enter on the last one (or on Sign in)
 * connects; a failure shows under the form.
 */
internal class SignInScreen(private val context: ClientContext) {
    /**
     * signIn and draw use these positions: 0 address, 1 username, 2 password (masked), 3 API key.
     */
    private val labels = listOf("Server address", "Username", "Password", "API key (instead of username and password)")
    private val values = Array(labels.size) { "" }

    /** A field, or [labels].size for the Sign in button. */
    private var selected = 0

    fun handleKey(key: KeyStroke) {
        // Four fields plus the button make five stops that wrap around, so ArrowUp from 0 gives (0
        // + 5 - 1) % 5 = 4, the button.
        val count = labels.size + 1
        when (key.keyType) {
            KeyType.Tab, KeyType.ArrowDown -> selected = (selected + 1) % count
            KeyType.ReverseTab, KeyType.ArrowUp -> selected = (selected + count - 1) % count
            // Enter on the API key field (3) or on the button signs in; on an earlier field it
            // only moves down one.
            KeyType.Enter -> if (selected >= labels.size - 1) signIn() else selected++
            KeyType.Backspace -> if (selected < labels.size) values[selected] = values[selected].dropLast(1)
            KeyType.Character -> if (selected < labels.size && !key.isCtrlDown) values[selected] += key.character
            else -> Unit
        }
    }

    private fun signIn() {
        val app = context.app
        // A second Enter while a connection is under way does nothing.
        if (app.connecting.value) return
        // A non-blank key switches to API-key sign-in; the username and password are passed
        // untrimmed either way.
        val apiKey = values[3].trim()
        app.connect(
            PairingFormState(
                serverUrl = values[0].trim(),
                username = values[1],
                password = values[2],
                useApiKey = apiKey.isNotEmpty(),
                apiKey = apiKey,
            ),
        )
    }

    fun draw(screen: Screen): TerminalPosition? {
        val theme = screen.theme()
        val palette = theme.palette()
        val width = minOf(TextLayout.panelWidth(screen.width), 64)
        val x = maxOf((screen.width - width) / 2, 1)
        // Centres a block of 16 rows (title, four fields of three rows, button, error), starting
        // at the top when the terminal is shorter.
        var y = maxOf((screen.height - 16) / 2, 0)
        screen.drawText(x, y, "Sign in to your server", palette.highlight, bold = true)
        y += 2
        var caret: TerminalPosition? = null
        for ((i, label) in labels.withIndex()) {
            val chosen = i == selected
            screen.drawText(x, y, screen.fitText(label, width), if (chosen) palette.title else palette.muted, bold = chosen)
            val value = if (i == 2) (if (theme.ascii) "*" else "•").repeat(values[i].length) else values[i]
            // A long value keeps its tail, so the end being typed stays in view.
            val shown = if (screen.textWidth(value) > width - 2) value.takeLast(width - 2) else value
            val field = if (palette.accented) (if (chosen) palette.highlight else palette.frame) else null
            if (field != null) screen.clearRect(x, y + 1, width, 1, field)
            val ink = if (chosen && palette.accented) palette.buttonText else palette.title
            screen.drawText(x + 1, y + 1, shown, ink, field, underline = !palette.accented)
            // The caret goes just after the shown text of the selected field, and stays null while
            // the button is selected.
            if (chosen) caret = TerminalPosition(x + 1 + screen.textWidth(shown), y + 1)
            y += 3
        }
        val connecting = context.app.connecting.value
        val button = if (connecting) " Connecting… " else " Sign in "
        val onButton = selected == labels.size
        when {
            onButton && palette.accented -> screen.drawText(x, y, button, palette.buttonText, palette.highlight, bold = true)
            else -> screen.drawText(x, y, button, theme.buttonBackground(), bold = true, underline = onButton)
        }
        // The error is hidden while connecting and is wrapped to the form width, starting two rows
        // under the button.
        context.app.pairingError?.takeIf { !connecting }?.let { error ->
            for ((i, line) in error.lines().flatMap { wrapText(it, width) }.withIndex()) {
                screen.drawText(x, y + 2 + i, line, theme.trouble())
            }
        }
        return caret
    }
}
