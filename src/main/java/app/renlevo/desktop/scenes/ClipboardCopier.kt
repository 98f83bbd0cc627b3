package app.renlevo.desktop.scenes

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Copies a plain string to the system clipboard and notifies the registered callback on success. */
object ClipboardCopier {
    // Called after a successful copy.
    private var onCopied: (() -> Unit)? = null

    /**
     * Replaces any earlier callback; null clears it.
     */
    fun setOnCopied(callback: (() -> Unit)?) { onCopied = callback }

    fun copy(text: String) {
        val ok = runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }.isSuccess
        // Runs only if setContents did not throw, on the caller's thread.
        if (ok) onCopied?.invoke()
    }
}
