package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.LibraryState
import app.renlevo.android.api.LibraryStatistics
import app.renlevo.android.api.SubsonicClient
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

public object SettingsSubScenesKt {
    // ── Sync options ──────────────────────────────────────────────────────────

    @Composable
    private fun SyncOptionsContent(
        colors: ThemeColors,
        api: SubsonicClient?,
        scope: CoroutineScope,
        onRun: () -> Unit,
        busy: MutableState<Boolean>,
        message: MutableState<String?>,
        library: MutableState<LibraryState?>
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.medium)) {
            // Each option is a label and whether it runs a full sync
            val pairs = listOf("Quick Sync" to false, "Full Sync" to true)
            for ((label, full) in pairs) {
                // Both buttons share this rule: they are disabled while a sync is in progress or
                // when there is no client to sync with.
                val enabled = !isBusy(busy) && api != null
                // Keyed on what decides which sync runs; busy, message and library are read
                // through their state holders when clicked, so they are not keys.
                val onClick = remember(scope, api, full, onRun) {
                    { startSync(scope, busy, message, api, full, onRun, library) }
                }
                ActionButton(label, enabled, onClick)
            }
        }
        // The status line appears only while a message is set.
        getMessage(message)?.let { text ->
            Text(text, color = colors.textSecondary, style = Typography.caption)
        }
        Text(
            "Quick Sync picks up new and changed files. Full Sync re-reads the whole library and is slower.",
            color = colors.textSecondary,
            style = Typography.caption
        )
    }

    // ── Library ──────────────────────────────────────────────────────────

    @Composable
    private fun LibrarySyncSceneContent(
        colors: ThemeColors,
        library: MutableState<LibraryState?>,
        api: SubsonicClient?,
        scope: CoroutineScope,
        onRun: () -> Unit,
        busy: MutableState<Boolean>,
        message: MutableState<String?>
    ) {
        // The library summary comes before the scan controls that change it.
        SettingsSection("Server library") {
            ServerLibraryContent(colors, library)
        }
        SettingsSection("Scan") {
            SyncOptionsContent(colors, api, scope, onRun, busy, message, library)
        }
    }

    private fun getTicks(
        count: MutableState<Int>
    ): Int {
        return count.value
    }

    private fun setTicks(
        count: MutableState<Int>,
        next: Int
    ) {
        count.value = next
    }

    private fun getStatistics(
        stats: MutableState<LibraryStatistics?>
    ): LibraryStatistics? {
        return stats.value
    }

    private fun setStatistics(
        stats: MutableState<LibraryStatistics?>,
        next: LibraryStatistics?
    ) {
        stats.value = next
    }

    private fun getLoading(
        loaded: MutableState<Boolean>
    ): Boolean {
        return loaded.value
    }

    private fun setLoading(
        loaded: MutableState<Boolean>,
        next: Boolean
    ) {
        loaded.value = next
    }

    // Runs the refresh and bumps the tick counter so the statistics reload
    private fun onRefreshClicked(onRefresh: () -> Unit, refreshTicks: MutableState<Int>) {
        onRefresh()
        // The refresh call runs first; the tick then changes, so anything that reads it reloads
        // after the new data is requested.
        setTicks(refreshTicks, getTicks(refreshTicks) + 1)
    }

    @Composable
    private fun refreshButton(
        colors: ThemeColors,
        onRefresh: () -> Unit,
        refreshTicks: MutableState<Int>
    ) {
        val modifier = Modifier.clip(RoundedCornerShape(Shapes.small))
        // Only onRefresh is a key; the tick counter is read and written through its holder at
        // click time.
        val onClick = remember(onRefresh) {
            { onRefreshClicked(onRefresh, refreshTicks) }
        }
        Text(
            "Refresh",
            modifier.onPress(onClick).padding(horizontal = Spacing.medium, vertical = 4.dp),
            color = colors.accent,
            style = Typography.label
        )
    }

    @Composable
    private fun libraryStatisticsContent(
        colors: ThemeColors,
        stats: MutableState<LibraryStatistics?>
    ) {
        // Each row gets null until statistics have loaded.
        StatRow("Songs", getStatistics(stats)?.songCount)
        StatRow("Albums", getStatistics(stats)?.albumCount, true)
        StatRow("Artists", getStatistics(stats)?.artistCount, true)
        StatRow("Genres", getStatistics(stats)?.genreCount, true)
        StatRow("Playlists", getStatistics(stats)?.playlistCount, true)
        // The library count is only worth showing when there is more than one
        getStatistics(stats)?.libraryCount?.takeIf { it > 1 }?.let { libraries ->
            SectionDivider()
            InfoRow("Libraries", libraries.toString())
        }
        // The row is skipped when the server reports no songs-per-album figure.
        getStatistics(stats)?.songsPerAlbum?.let { perAlbum ->
            SectionDivider()
            // Locale.ROOT keeps the decimal point as "." whatever the user's locale, so 12.345 is
            // shown as "12.3".
            InfoRow("Songs per album", String.format(Locale.ROOT, "%.1f", perAlbum))
        }
        SectionDivider()
        Text(
            "Counted across every library on your server, whichever one you are browsing.",
            color = colors.textSecondary,
            style = Typography.caption
        )
    }

    @Composable
    private fun libraryStatisticsDetails(
        stats: MutableState<LibraryStatistics?>
    ) {
        // These counts cover only the library being browsed, unlike the server-wide totals shown
        // by libraryStatisticsContent.
        StatRow("Songs", getStatistics(stats)?.currentLibrarySongCount)
        StatRow("Albums", getStatistics(stats)?.currentLibraryAlbumCount, true)
        StatRow("Artists", getStatistics(stats)?.currentLibraryArtistCount, true)
    }

    private fun onSongCountClicked(onClick: (Int?) -> Unit, stats: MutableState<LibraryStatistics?>) {
        // Passes null when statistics have not loaded yet.
        onClick(getStatistics(stats)?.songCount)
    }
}
