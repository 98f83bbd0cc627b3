/*
 * Builds a year-in-review sharing prompt: an icon and two lines of white text, centred in a
 * full-size column.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Spacing

internal object YearInReviewLambdas {
    /**
     * Held as a value, so callers reuse one lambda; it takes no parameters and shows fixed text.
     */
    val yearInReviewLambda: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the last one have equal weights, so they split the leftover height
            // evenly and centre the content even though the arrangement is Top.
            Spacer(modifier = Modifier.weight(1f))
            // The null content description marks the icon as decorative; the text below carries
            // the meaning.
            Icon(
                Icons.AutoMirrored.Filled.QueueMusic,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.White.copy(alpha = 0.85f),
            )
            Text(
                "Share your year", modifier = Modifier.padding(top = Spacing.headingGap()),
                color = Color.White, style = AppTypography.titleStyle(),
            )
            // Dimmer than the title (70% against full alpha) and centred so that wrapped lines
            // stay aligned.
            Text(
                "Use the Share button below to send a card.",
                modifier = Modifier.padding(top = Spacing.textGap()),
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                style = AppTypography.bodyStyle(),
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
