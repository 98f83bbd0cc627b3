package app.renlevo.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ArrowCircleDown as OutlinedArrowCircleDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.LibraryState2
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.scenes.MenuItem
import app.renlevo.desktop.scenes.menuButton

/**
 * Each render helper adds exactly one lazy list item.
 */
private fun LazyListScope.renderLibraryEntry(
    libraryScope: LibraryState2,
    isSelected: Boolean,
    onSelectLibraryScope: (LibraryState2) -> Unit,
    onShowRockboxSetup: () -> Unit,
) {
    item {
        libraryScopePickerRow(libraryScope, isSelected, onSelectLibraryScope, onShowRockboxSetup)
    }
}

private fun LazyListScope.renderRockboxPlayerEntry(
    library: MusicLibrary,
    isSelected: Boolean,
    statusLabel: String,
    isActive: Boolean,
    onClick: () -> Unit,
    onSecondaryClick: () -> Unit,
    onAction: (String) -> Unit,
) {
    item {
        rockboxPlayerRow(
            library.name,
            isSelected,
            statusLabel,
            isActive,
            onClick,
            onSecondaryClick,
            onAction,
        )
    }
}

private fun LazyListScope.renderRockboxEntry(
    onShowRockboxSetup: () -> Unit,
) {
    item {
        RockboxConnectRow(onShowRockboxSetup)
    }
}

@Composable
private fun renderWrapped(content: @Composable () -> Unit) {
    content()
}

@Composable
private fun mello(
    title: String,
    colors: ThemeColors,
    onFilterSelected: ((FilterType) -> Unit)?,
    filterType: FilterType,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = colors.primaryText,
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = Dimens.innerPadding,
                    top = Dimens.innerPadding,
                    bottom = Dimens.bottomPadding,
                ),
            style = Typography.sectionTitle(),
        )
        // The filter menu is shown only when a selection callback is given. Without one, the title
        // fills the whole row.
        onFilterSelected?.let { selection ->
            val items = remember(filterType, selection) {
                {
                    buildFilterItems(filterType, selection)
                }
            }
            menuButton(items) {
                filterIcon(filterType, colors)
            }
        }
    }
}

@Composable
private fun filterIcon(
    filterType: FilterType,
    colors: ThemeColors,
) {
    Box(
        modifier = Modifier.padding(
            start = 0.dp,
            top = Dimens.innerPadding,
            end = Dimens.innerPadding,
            bottom = Dimens.bottomPadding,
        ).size(18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = when (filterType) {
                FilterType.ALL -> Icons.Outlined.OutlinedArrowCircleDown
                FilterType.FAVOURITES -> Icons.Filled.Star
                FilterType.DOWNLOADS -> Icons.Filled.ArrowCircleDown
            },
            contentDescription = when (filterType) {
                FilterType.DOWNLOADS -> "Showing downloaded only"
                FilterType.FAVOURITES -> "Showing favorites only"
                FilterType.ALL -> "Filter library"
            },
            modifier = Modifier.size(14.dp),
            tint = if (filterType != FilterType.ALL) colors.accent else colors.primaryText,
        )
    }
}

/**
 * Exactly one choice is checked, because filterType equals exactly one of the three values. The
 * divider sets "All Music" apart from the narrowing filters.
 */
private fun buildFilterItems(
    filterType: FilterType,
    onFilterSelected: (FilterType) -> Unit,
) = listOf(
    MenuItem.ChoiceItem(
        "All Music",
        filterType == FilterType.ALL,
        {
            onFilterSelected(FilterType.ALL)
        },
    ),
    MenuItem.Divider,
    MenuItem.ChoiceItem(
        "Favorites",
        filterType == FilterType.FAVOURITES,
        {
            onFilterSelected(FilterType.FAVOURITES)
        },
    ),
    MenuItem.ChoiceItem(
        "Downloads",
        filterType == FilterType.DOWNLOADS,
        {
            onFilterSelected(FilterType.DOWNLOADS)
        },
    ),
)

private fun passThrough(list: List<MenuItem>) = list
