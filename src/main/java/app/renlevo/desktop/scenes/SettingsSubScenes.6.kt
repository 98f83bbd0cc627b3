package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.data.RecordedPlay
import kotlin.text.startsWith

@Composable
fun BrowseScrobblesScene(
    onBack: () -> Unit, compact: Boolean,
    enriched: List<EnrichedTrack>,
    plays: List<RecordedPlay>,
    isLoading: Boolean,
    filter: String?,
    showAll: Boolean,
    onAction: (String, update:String) -> Unit,
    message: String?, onDismiss: () -> Unit,
) {
    val c = AppTheme.colors
    // Compact layouts use the full width; otherwise the scene is capped at 640dp.
    val maxWidth: Dp? = if (compact) null else 640.dp
    SubScene("Browse Scrobbles", onBack, maxWidth = maxWidth) {
        RecentPlaysContent(compact, isLoading, enriched, c, filter, onAction, plays, showAll)
    }
    // Shown over the scene while message is non-null; OK and outside dismissal both go to
    // onDismiss.
    if (message != null) {
        // Any message starting with "Couldn't reach" gets the server title; every other message is
        // titled as a library miss.
        MessagePrompt(
            title = if (message.startsWith("Couldn't reach")) "Couldn't reach your server" else "Not in your library",
            message = message, onConfirm = onDismiss,
        )
    }
}
