package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Genre
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun StateMessage(
    vector: ImageVector,
    title: String,
    message: String?,
    actionLabel: String?,
    onActivate: () -> Unit,
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.sectionTop),
        verticalArrangement = Arrangement.spacedBy(Dimens.itemGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative icon with no content description; the title below carries the meaning.
        Icon(
            vector,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = colors.iconTint,
        )
        Text(
            text = title,
            color = colors.primaryText,
            style = Typography.titleStyle(),
        )
        message?.let {
            Text(
                text = it,
                color = colors.secondaryText(),
                style = Typography.bodyStyle(),
            )
        }
        // A null label leaves out the button entirely, so onActivate can't be triggered.
        actionLabel?.let {
            Box(Modifier.padding(top = Dimens.itemGap)) {
                primaryButton(it, onActivate)
            }
        }
    }
}

/**
 * Spans every column of the line, whatever the grid's current column count.
 */
private fun fullLine(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

private var MutableState<String>.text: String
    get() = value
    set(v) {
        value = v
    }

// Header item of the genre grid; the filter text is held in the caller's state.
@Composable
private fun renderGenreArtists(
    genre: Genre,
    onBack: () -> Unit,
    loading: Boolean,
    onOpenArtist: (EntityId) -> Unit,
    artists: List<Artist>,
    credits: List<ArtistCredit>,
    onRefresh: () -> Unit,
    scope: CoroutineScope,
    grid: LazyGridState,
    sectionIndex: Int,
    filter: MutableState<String>,
) {
    val raw = filter.text
    // Remembered without keys so genreHeader gets the same callback on every recomposition; each
    // edit is written into the caller's filter state.
    val onFilterChange = remember { { value: String -> filter.text = value } }

    // Either plain artists or artist credits count, so a genre with only credits still has
    // artists.
    val hasArtists = artists.isNotEmpty() || credits.isNotEmpty()
    // Keyed on scope, grid and sectionIndex so the jump targets the current section index.
    // scrollToItem suspends, so the jump launches it in the given scope.
    val jump: () -> Unit = remember(scope, grid, sectionIndex) { { scope.launch { grid.scrollToItem(sectionIndex) } } }
    genreHeader(genre, onBack, loading, onOpenArtist, raw, onFilterChange, hasArtists, onRefresh, jump)
}

private fun fullRow(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

private fun fullWidth(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

@Composable
private fun renderEmptyArtists(loading: Boolean, failed: Boolean, colors: ThemeColors) {
    // Loading is checked before failure, so a failed flag during a reload still shows the loading
    // text.
    val text = when {
        loading -> "Collecting the artists in this genre."
        failed -> "Couldn't reach your server to collect the artists in this genre."
        else -> "Nothing in this genre carries an artist credit."
    }
    Text(
        text = text,
        modifier = Modifier.padding(bottom = Dimens.sectionBottom),
        color = colors.secondaryText(),
        style = Typography.bodyStyle(),
    )
}

@Composable
private fun renderIncompleteWarning(colors: ThemeColors) {
    Text(
        text = "This list is incomplete: the server stopped answering partway through.",
        modifier = Modifier.padding(bottom = Dimens.sectionBottom),
        color = colors.errorText,
        style = Typography.warningStyle(),
    )
}
