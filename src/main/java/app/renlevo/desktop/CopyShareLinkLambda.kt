package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Warning
import app.renlevo.android.model.Share
import app.renlevo.desktop.scenes.ItemContext
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope

/**
 * A null apiClient and an exception from createShare both leave share null, so either case shows
 * the warning and leaves the clipboard untouched.
 */
private class CopyShareLinkLambda(
    private val appState: AppState,
    private val itemContext: ItemContext,
    private val query: String,
) { suspend fun runWithScope(scope: CoroutineScope) { val share: Share? = appState.apiClient?.let { c -> runCatching { c.createShare(query) }.getOrNull() }; if (share == null) { itemContext.showMessage("Could not create a share link", Icons.Filled.Warning) } else { runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(share.url), null) }; itemContext.showMessage("Link copied", Icons.Filled.Link) } }
}
