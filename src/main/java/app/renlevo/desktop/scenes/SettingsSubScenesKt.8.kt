package app.renlevo.desktop.scenes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.renlevo.android.api.Formatter
import app.renlevo.android.api.LibraryStatistics
import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.RecordedPlay

@Composable
private fun showPlayingTime(playingTime: Long?, loading: Boolean, colors: ThemeColors, onCountClick: (LibraryStatistics?) -> Unit, caption: String?, statsState: MutableState<LibraryStatistics?>) {
    when {
        // A known total takes precedence over the loading flag, so a finished result shows even if
        // loading is still set.
        playingTime != null -> drawSubRow("Total playing time", formatDuration(playingTime))
        loading -> Text("Adding up albums\u2026", color = colors.bodyText, style = Typography.bodyStyle())
        else -> {
            // The statistics are read when the button is clicked, not when the row was composed,
            // so the callback gets the latest value.
            subPlainButton("Calculate total playing time", false) { onCountClick(statsState.value) }
            if (caption != null) {
                Text(caption, color = colors.qualFreq, style = Typography.noteStyle())
            }
            Text("Only your albums carry a length, so this reads them a page at a time. A library of five thousand albums takes about ten requests and a few seconds.", color = colors.spectrumBorder, style = Typography.noteStyle())
        }
    }
}

@Composable
private fun showLastScan(stats: LibraryStatistics) {
    if (stats.isScanning) {
        drawSubRow("Status", "Scanning now")
        subDivider()
    }
    stats.lastScan?.let { lastScan ->
        Formatter.formatInstant(lastScan)?.let { finished ->
            drawSubRow("Finished", finished)
        }
    }
    // Each optional row from here on draws its own divider above it.
    stats.lastScanSeconds?.let { seconds ->
        subDivider()
        drawSubRow("Took", Formatter.formatSeconds(seconds))
    }
    stats.scanType?.let { type ->
        subDivider()
        drawSubRow("Type", type)
    }
    drawSubCountRow("Folders", stats.folders, true)
}

@Composable
private fun showNotAvailableNote(colors: ThemeColors) {
    Text("Total size and missing files are not part of the API RenleVo speaks to your server. Your server's own web page can show them, because it reads its database directly.", color = colors.bodyText, style = Typography.bodyStyle())
}

@Composable
private fun showLibraryStatistics(colors: ThemeColors, statsState: MutableState<LibraryStatistics?>, loadingState: MutableState<Boolean>, playingTime: Long?, loading: Boolean, onCountClick: (LibraryStatistics?) -> Unit, caption: String?) {
    // Without statistics no card is drawn; the loading flag only picks which message stands in
    // their place.
    if (readLibraryStats(statsState) == null) {
        Text(if (readBooleanState(loadingState)) "Loading\u2026" else "Could not read your library statistics.", color = colors.bodyText, style = Typography.bodyStyle())
        return
    }
    subCard("Your library") {
        libraryStatisticsContent(colors, statsState)
    }
    val stats2 = readLibraryStats(statsState)
    // Missing favorite counts are treated as zero, so this card appears only when at least one
    // count is positive.
    if ((stats2?.favoriteSongs ?: 0) + (stats2?.favoriteAlbums ?: 0) + (stats2?.favoriteArtists ?: 0) > 0) {
        subCard("Your favorites") {
            libraryStatisticsDetails(statsState)
        }
    }
    subCard("Playing time") {
        showPlayingTime(playingTime, loading, colors, onCountClick, caption, statsState)
    }
    // The scan card only appears when the server reported anything about a scan
    if (stats2 != null && (stats2.isScanning || stats2.lastScan != null || stats2.folders != null || stats2.scanType != null)) {
        subCard("Last scan") {
            showLastScan(stats2)
        }
    }
    subCard("Not available") {
        showNotAvailableNote(colors)
    }
}

private fun onSimilarSelect(onSelect: (String, String) -> Unit, track: EnrichedTrack) {
    onSelect(track.title, track.artist)
}

private fun onTopSelect(onSelect: (String, String) -> Unit, play: RecordedPlay) {
    onSelect(play.title, play.artist)
}
