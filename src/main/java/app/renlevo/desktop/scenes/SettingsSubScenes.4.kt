package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.renlevo.desktop.AppTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads cache sizes and routes each clear button through a confirmation dialog, reloading the
 * sizes after any confirmed clear.
 */
@Composable
fun CacheSettingsScene(
    onBack: () -> Unit,
    getImageCacheCount: () -> Int,
    getImageCacheBytes: () -> Long,
    getCacheFootprints: suspend () -> Map<String, Int>,
    onReRunWizard: () -> Unit,
    onNavigateToOnboarding: () -> Unit,
) {
    val colors = AppTheme.colors
    // Only its changes matter: each confirmed clear bumps it, which restarts the effect below.
    var refreshTrigger by remember { mutableStateOf(0) }
    // Image cache entry count and byte size
    var cacheStats by remember { mutableStateOf(0 to 0L) }
    var footprints by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Null hides every dialog; it must hold one of the keys matched in the `when` below, or no
    // dialog shows.
    var confirmAction by remember { mutableStateOf<String?>(null) }

    // Reloads the stats whenever a clear action bumps the trigger
    LaunchedEffect(refreshTrigger) {
        cacheStats =
            withContext(
                Dispatchers.IO,
            ) { getImageCacheCount() to getImageCacheBytes() }
        // Runs on the effect's dispatcher, not IO; this call is suspend, unlike the two reads
        // above.
        footprints = getCacheFootprints()
    }

    SubScene("Cache", onBack) {
        // The named arguments resolve to the other overload, not a recursive call. An empty map
        // gives a metadata count of 0.
        CacheSettingsScene(
            imageCount = cacheStats.first,
            imageBytes = cacheStats.second,
            onClearImages = { confirmAction = "images" },
            onClearMetadata = { confirmAction = "metadata" },
            onClearAll = { confirmAction = "all" },
            colors = colors,
            metadataCount = footprints.values.sum(),
            footprints = footprints,
        )
    }

    // Confirmation dialogs for destructive actions
    when (confirmAction) {
        "images" -> {
            ConfirmDialog(
                title = "Clear image cache?",
                message = "Cover art will re-download the next time you browse. Your music files are not affected.",
                confirmLabel = "Clear",
                onConfirm = {
                    onReRunWizard()
                    confirmAction = null
                    refreshTrigger++
                },
                onDismiss = { confirmAction = null },
            )
        }
        "metadata" -> {
            ConfirmDialog(
                title = "Clear metadata cache?",
                message = "Your library is read from the server again the next time you browse.",
                confirmLabel = "Clear",
                onConfirm = {
                    onNavigateToOnboarding()
                    confirmAction = null
                    refreshTrigger++
                },
                onDismiss = { confirmAction = null },
            )
        }
        "all" -> {
            // Runs both clear callbacks in order before closing and refreshing.
            ConfirmDialog(
                title = "Clear all caches?",
                message = "Clearing caches frees space; album art and library data re-download on demand. Your downloaded music is not affected.",
                confirmLabel = "Clear all",
                onConfirm = {
                    onReRunWizard()
                    onNavigateToOnboarding()
                    confirmAction = null
                    refreshTrigger++
                },
                onDismiss = { confirmAction = null },
            )
        }
    }
}
