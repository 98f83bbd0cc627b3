package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.onPress
import app.renlevo.desktop.timeAgo

// Scrobble history list of the browse-scrobbles scene.
@Composable
private fun ScrobbleHistoryContent(
    list: List<RecordedPlay>,
    loaded: Boolean,
    colors: ThemeColors,
    onPlay: (String, String) -> Unit,
) {
    // An empty list means loading until loaded is true, then no plays.
    if (list.isEmpty()) {
        Text(
            if (loaded) "No local plays yet. Tracks you play on this device will appear here once they pass the halfway mark."
            else "Loading…",
            style = Typography.bodyStyle(),
            color = colors.mutedColor()
        )
    } else {
        // Read once, outside the loop, so every row's relative time uses the same instant.
        val now = rememberNowMillis()
        // The divider is drawn between rows, never above the first.
        list.forEachIndexed { i, play ->
            if (i > 0) subDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Shapes.smallRadius()))
                    .onPress { invokeWithTitleArtist(onPlay, play) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With fill = false the title takes only the width it needs and gives up space to
                // the time label, so it is cut with an ellipsis on one line only when it is too
                // long.
                Text(
                    text = play.title,
                    style = Typography.bodyStyle(),
                    color = colors.bodyColor(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // Takes the spare width so the time label sits at the right edge when the title is
                // short.
                Spacer(Modifier.weight(1f))
                Text(
                    timeAgo(play.playedAtMs, now),
                    style = Typography.captionStyle(),
                    color = colors.subtleColor()
                )
            }
        }
    }

    // Shown in every state, including while loading.
    Text(
        "This is only what you played on this device. Connect Last.fm (in Settings) to browse your full scrobble history across every device.",
        style = Typography.captionStyle(),
        color = colors.subtleColor()
    )
}
