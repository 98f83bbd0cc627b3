package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.android.model.MetadataCorrection
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

@Composable
internal fun RecentPlaysContent(
    hasServer: Boolean,
    recentPlays: List<EnrichedTrack>,
    isLoading: Boolean,
    error: String?,
    localPlayHistory: List<ScrobblePreview>,
    loadingLocalHistory: Boolean,
    colors: ThemeColors,
    onTrackClick: (track: EnrichedTrack, art: Any?) -> Unit,
) {
    // Branch order matters: "Loading…" shows only while the server list is still empty, so a
    // refresh keeps the rows already on screen. Without a server, every server field is ignored.
    when {
        hasServer && isLoading && recentPlays.isEmpty() ->
            Text("Loading…", color = colors.textSecondary, style = Typography.body)
        // An empty list is reported as a failure only when error is non-null. Otherwise it counts
        // as genuinely empty.
        hasServer && recentPlays.isEmpty() ->
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    if (error != null) "Couldn't load recent plays" else "No recent plays",
                    color = colors.textPrimary,
                    style = Typography.body,
                )
                Text(
                    if (error != null) "Try again in a moment."
                    else "Tracks you play will appear here once they scrobble.",
                    color = colors.textSecondary,
                    style = Typography.caption,
                )
            }
        hasServer ->
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Read once, outside the loop, so every row measures its played time against the
                // same instant.
                val baseMs = rememberNowMillis()
                recentPlays.forEach { track ->
                    ScrobbleRow(
                        track.title,
                        track.artist,
                        track.album,
                        track.coverArt,
                        track.playedAt,
                        baseMs,
                    ) { onTrackClick(track, track.playedAt) }
                }
            }
        else ->
            subCard("Local play history") {
                // Reached whenever hasServer is false, even if server plays, loading or error are
                // set.
                ScrobbleHistoryContent(
                    plays = localPlayHistory,
                    loading = loadingLocalHistory,
                    colors = colors,
                    onTrackClick = onTrackClick,
                )
            }
    }
}

@Composable
internal fun PairServerHint(colors: ThemeColors) {
    Text(
        "Pair a server to manage corrections.",
        color = colors.textPrimary,
        style = Typography.body,
    )
}

private fun invokeCorrection(action: (MetadataCorrection) -> Unit, correction: MetadataCorrection) =
    action(correction)

private fun invokeCorrectionId(action: (String) -> Unit, correction: MetadataCorrection) =
    action(correction.id)
