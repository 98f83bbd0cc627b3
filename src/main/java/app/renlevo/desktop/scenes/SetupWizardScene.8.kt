package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.AudioQuality
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Spacing.Dimens
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

@Composable
private fun WelcomePage(colors: ThemeColors, status: String) {
    brandHero()
    pageTitle("Welcome to RenleVo")
    pageSubtitle("Your music, from your own server, on every device. A few screens set up the things people most often miss; everything here also lives in Settings.")
    wizardCard { renderConnectedStatus(colors, status) }
}

/**
 * Only the intro is drawn here; the linking controls come from the caller through content.
 */
@Composable
private fun ScrobblingPage(content: @Composable () -> Unit) {
    pageIntro(
        Icons.Filled.GraphicEq, "Scrobbling",
        "Link Last.fm or ListenBrainz and every play, on any device, counts. You can link one, both, or neither.",
    )
    content()
}

/**
 * Stateless page: each change sends a full copy of settings with one field replaced, so the caller
 * must store it and pass it back in, or the controls keep showing the old values.
 */
@Composable
private fun PlaybackPage(colors: ThemeColors, settings: PlaybackSettings, onChange: (PlaybackSettings) -> Unit) {
    pageIntro(Icons.Filled.Speed, "Playback", "How much data a stream costs you, per connection.")

    wizardCard {
        // Every AudioQuality entry is offered, in declaration order, so a new enum value appears
        // here with no change to this page.
        qualityRow(
            title = "Wi-Fi quality",
            subtitle = "Maximum bitrate the server is asked to send.",
            value = settings.streamQuality,
            options = AudioQuality.entries,
        ) { onChange(settings.copy(streamQuality = it)) }
    }

    // Separate card for Direct Playback: a heading row, an explanation and the toggle.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.cardRadius()))
            .background(colors.surface)
            .border(1.dp, colors.accent.copy(alpha = 0.35f), RoundedCornerShape(AppShapes.cardRadius()))
            .padding(Dimens.cardPadding()),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The icon is decorative and the heading beside it carries the meaning, so it has no
            // content description.
            Icon(Icons.Filled.Speaker, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.accent)
            Text("For audiophiles", color = colors.accent, style = Typography.caption)
        }
        Text(
            "Direct Playback asks your server for the untouched file and turns off the equalizer, ReplayGain and crossfade. " +
                "It is here for wired DACs and good speakers, where those are exactly the things you do not want.",
            color = colors.textSecondary,
            style = Typography.caption,
        )
        // The subtitle is null because the Text above already explains the toggle.
        toggleRow(
            title = "Direct Playback",
            subtitle = null,
            value = settings.directPlayback,
            onChange = { onChange(settings.copy(directPlayback = it)) },
        )
    }
}
