package app.renlevo.desktop

import app.renlevo.android.model.Share
import app.renlevo.desktop.scenes.ClipboardCopier
import kotlinx.coroutines.CoroutineScope

/**
 * A null client and an exception from createShare both leave share null, so either case shows
 * the warning and leaves the clipboard untouched.
 */
internal class CopyShareLinkLambda(
    private val appState: AppState,
    private val showMessage: (String) -> Unit,
    private val query: String,
) { suspend fun runWithScope(scope: CoroutineScope) { val share: Share? = appState.client?.let { c -> runCatching { c.createShare(query) }.getOrNull() }; if (share == null) { showMessage("Could not create a share link") } else { ClipboardCopier.copy(share.url); showMessage("Link copied") } }
}
