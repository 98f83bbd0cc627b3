package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Genre
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/*
 * Header of the genre screen: an optional back action, the genre name, an
 * optional segmented control, a songs action, a filter field and an optional
 * shuffle action.
 */
@Composable
private fun genreHeader(
    genre: Genre,
    onBack: (() -> Unit)?,
    selected: Boolean,
    onSelectedChange: ((Boolean) -> Unit)?,
    filterText: String,
    onFilterChange: (String) -> Unit,
    showShuffle: Boolean,
    onShuffle: () -> Unit,
    onSongs: () -> Unit,
) {
    val c = AppTheme.colors
    Column(
        modifier = Modifier.padding(bottom = Dimens.spacingLarge),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
    ) {
        // The back row appears only when a back action is given.
        if (onBack != null) {
            Row(
                modifier = Modifier.onPress(onClick = onBack).padding(vertical = Dimens.spacingSmall),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.ArrowBack, "Back", tint = c.text, modifier = Modifier.size(16.dp))
                Text("Back", color = c.text, style = Typography.labelLarge)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingLarge),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                genre.name,
                color = c.accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Typography.titleMedium,
            )
            // Weighted empty box acting as a spacer: it takes all leftover width, so everything
            // after it sits at the end of the row. The row's spacing still applies on both sides
            // of it.
            Box(Modifier.weight(1f).padding(start = Dimens.spacingTiny))
            if (onSelectedChange != null) {
                // Shown only when a change callback exists; otherwise `selected` is never read.
                // The two options are the false and true states, each labelled through
                // sectionTitle.
                segmentedControl(
                    options = listOf(false, true),
                    selected = selected,
                    onSelected = onSelectedChange,
                    label = ::sectionTitle,
                )
            }
            // Clip comes before tappable so anything drawn from there on stays inside the rounded
            // corners. The padding comes after it, so the padded area is part of the tap target.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.small))
                    .onPress(onClick = onSongs)
                    .padding(horizontal = Dimens.spacingMedium, vertical = 4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                    // No content description, because the "Songs" text beside it already names the
                    // action.
                    Icon(
                        Icons.AutoMirrored.Filled.QueueMusic,
                        null,
                        tint = c.text,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        "Songs",
                        color = c.text,
                        style = Typography.titleSmall,
                    )
                }
            }
            // Fixed width keeps the field from growing with its text.
            FilterField(value = filterText, onValueChange = onFilterChange, placeholder = "Filter…", width = 200.dp)
            if (showShuffle) {
                ActionButton(Icons.Filled.Shuffle, "Shuffle", onShuffle, true)
            }
        }
    }
}
