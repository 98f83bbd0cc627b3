/*
 * Builds the composable content for one Home row item, chosen by index from a fixed list.
 * renderItem first works out a remembered subtitle, then branches on showDetails: it draws either
 * a ListItemRow or a HoverLiftCard, and the card's cover and text slots are filled by renderCover
 * and renderText. Each callback is wrapped in remember, keyed on the callback and the item, so the
 * same lambda is reused across recompositions while neither changes.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.api.ListItemModel
import app.renlevo.android.model.PageState
import app.renlevo.android.model.PageState.MixSubtitles
import app.renlevo.desktop.ThemeColors

/**
 * Lazy item content for Home rows.
 */
class HomeLazyItemContent(
    private val items: List<ListItemModel>,
    private val title: String,
    private val showDetails: Boolean,
    private val onPrimary: (ListItemModel) -> Unit,
    private val onSecondary: ((ListItemModel) -> Unit)?,
    private val onTertiary: ((ListItemModel) -> Unit)?,
    private val subtitles: MixSubtitles,
    private val flag: Boolean,
    private val onFlag: (ListItemModel) -> Unit,
    private val colors: ThemeColors,
) {
    /**
     * Renders the item at [index], either as a detailed list row or as a hover card.
     * The subtitle is recomputed only when the item's content, the title or the subtitle settings change.
     */
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // Keyed on content, title and subtitles, so a change to any of them recomputes the text.
        val subtitle = remember(item.content(), title, subtitles) {
            PageState.formatSubtitle(item.content(), title, subtitles)
        }
        if (showDetails) {
            // In the row layout a null subtitle becomes an empty string, so the row always gets
            // text.
            ListItemRow(
                primary = item.artwork(), secondary = item.label(), text = subtitle ?: "",
                modifier = HoverLift.hoverRowLift(Modifier),
                onActivate = remember(onPrimary, item) { { onPrimary(item) } },
            )
        } else {
            // The card width and the cover size use the same scaled value, so the cover is square
            // and as wide as the card.
            HoverLiftCard(
                modifier = Modifier.width(TextStyles.scaled(PlaylistHelpers.rowSpacing)),
                coverSize = Modifier.size(TextStyles.scaled(PlaylistHelpers.rowSpacing)),
                onPlay = onSecondary?.let { cb -> remember(cb, item) { { cb(item) } } },
                onInstantMix = onTertiary?.let { cb -> remember(cb, item) { { cb(item) } } },
                onActivate = remember(onPrimary, item) { { onPrimary(item) } },
                coverContent = { renderCover(item, flag, onFlag) },
                textContent = { renderText(item, colors, subtitle) },
            )
        }
    }

    @Composable
    private fun renderCover(item: ListItemModel, flag: Boolean, onFlag: (ListItemModel) -> Unit) {
        // favorited comes from the class-wide flag, so every card this instance draws shows the
        // same state; the trailing lambda reports this item to onFlag.
        app.renlevo.android.model.CoverArt(
            uri = item.artwork(),
            contentDescription = item.label() + " cover",
            modifier = Modifier.fillMaxSize(),
            favorited = flag,
        ) { onFlag(item) }
    }

    @Composable
    private fun renderText(item: ListItemModel, colors: ThemeColors, subtitle: String?) {
        androidx.compose.foundation.layout.Column(modifier = Modifier.padding(DesktopText.contentPadding)) {
            // The label wraps to at most two lines and ends in an ellipsis if it is longer.
            androidx.compose.material3.Text(
                text = item.label(),
                style = TextStyles.semiLabel,
                color = colors.text,
                maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
            // The card passes the subtitle on unchanged, so the second line is left out whenever
            // formatSubtitle returned null.
            if (subtitle != null) {
                androidx.compose.material3.Text(
                    text = subtitle,
                    style = TextStyles.miniaturePath,
                    color = colors.textSecondary,
                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
            }
        }
    }
}
