/*
 * Renders the offline-mode home screen from two lists of downloaded groups, albums and playlists.
 * OfflineHome shows an empty-state message when both lists are empty. Otherwise it shows up to two
 * horizontally scrolling shelves built by OfflineShelf, then an optional button. Each shelf turns
 * every group into a card with artwork or a fallback icon, a title, an optional subtitle and a
 * context menu. The open and play callbacks pass unchanged from OfflineHome down to each card,
 * where they are bound to that card's group, and artwork is fetched per card through the caller's
 * composable loader.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.primaryButton

/**
 * Shared by the card width, the square media area and the fallback icon, so changing it resizes
 * all three together; at 150dp the fallback icon comes out at 45dp.
 */
private val artworkSize = 150.dp

/**
 * Callers choose which actions exist by passing null: a null onOpen or onPlay removes that action
 * from every card's click, play control and context menu, and a null onOpenDownloads hides the
 * button.
 */
@Composable
fun OfflineHome(
    albums: List<OfflineHomeGroup>,
    playlists: List<OfflineHomeGroup>,
    titleTransform: ((String) -> String)?,
    artworkLoader: @Composable (String?) -> ImageBitmap?,
    onOpen: ((OfflineHomeGroup) -> Unit)?,
    onPlay: ((OfflineHomeGroup) -> Unit)?,
    onOpenDownloads: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The top padding comes after the scroll modifier, so it is part of the scrolled content and
    // moves away with it rather than staying fixed.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = Dimens.spacingLg()),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingLg()),
    ) {
        // The empty state replaces both shelves and the downloads button only when both lists are
        // empty; with just one list empty, only the other shelf is shown.
        if (albums.isEmpty() && playlists.isEmpty()) {
            OfflineEmptyState()
        } else {
            if (albums.isNotEmpty()) {
                OfflineShelf(
                    title = "Downloaded Albums",
                    items = albums,
                    icon = Icons.Filled.MusicNote,
                    titleTransform = titleTransform,
                    artworkLoader = artworkLoader,
                    onOpen = onOpen,
                    onPlay = onPlay,
                )
            }
            if (playlists.isNotEmpty()) {
                OfflineShelf(
                    title = "Downloaded Playlists",
                    items = playlists,
                    icon = Icons.AutoMirrored.Filled.QueueMusic,
                    titleTransform = titleTransform,
                    artworkLoader = artworkLoader,
                    onOpen = onOpen,
                    onPlay = onPlay,
                )
            }
            // Reached only when something is downloaded, so the empty state never offers this
            // button.
            onOpenDownloads?.let { open ->
                Box(modifier = Modifier.padding(horizontal = Dimens.spacingLg())) {
                    primaryButton("Open Downloads", open)
                }
            }
        }
        // Always added as the last child, leaving spacingXl plus one spacedBy gap of spacingLg
        // below the content so it does not end flush with the scroll edge.
        Box(modifier = Modifier.height(Dimens.spacingXl()))
    }
}

/**
 * Lays out one titled row; icon is used only as the fallback when a card has no artwork, which is
 * why albums and playlists pass different icons.
 */
@Composable
private fun OfflineShelf(
    title: String,
    items: List<OfflineHomeGroup>,
    icon: ImageVector,
    titleTransform: ((String) -> String)?,
    artworkLoader: @Composable (String?) -> ImageBitmap?,
    onOpen: ((OfflineHomeGroup) -> Unit)?,
    onPlay: ((OfflineHomeGroup) -> Unit)?,
) {
    val colors = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacingSm())) {
        Text(
            title,
            color = colors.textPrimary,
            style = Typography.sectionTitle(),
            modifier = Modifier.padding(horizontal = Dimens.spacingLg()),
        )
        // Padding the content instead of the row lets cards scroll to the window edge while the
        // first card still lines up with the title's horizontal inset.
        LazyRow(
            contentPadding = PaddingValues(horizontal = Dimens.spacingLg(), vertical = Dimens.spacingXs()),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSm()),
        ) {
            // Keying by id keeps each card's remembered composition state with its group when the
            // list changes; ids must be unique within one shelf, since lazy lists reject duplicate
            // keys. The menu uses listOfNotNull, so an absent callback drops its entry, and with
            // both absent the menu list is empty.
            items(
                items = items,
                key = OfflineHomeGroup::id,
            ) { item ->
                contextMenuArea(
                    items = {
                        listOfNotNull(
                            onOpen?.let { open -> MenuItem.ToggleItem("Open") { open(item) } },
                            onPlay?.let { play -> MenuItem.ToggleItem("Play") { play(item) } },
                        )
                    },
                ) {
                    // onClick and onPlay become zero-argument lambdas bound to this item, or stay
                    // null when the matching callback is null. In content, coverUrl is
                    // titleTransform applied to coverArtId, so it is null when either is null;
                    // artworkLoader is still called with that null, and a null bitmap leads to the
                    // icon branch.
                    HoverLiftCard(
                        modifier = Modifier.width(artworkSize),
                        onClick = onOpen?.let { { it(item) } },
                        onPlay = onPlay?.let { { it(item) } },
                        mediaModifier = Modifier.size(artworkSize),
                        background = colors.cardBackground(),
                        content = {
                            val coverUrl = item.coverArtId?.let { titleTransform?.invoke(it) }
                            val bitmap = artworkLoader(coverUrl)
                            if (bitmap != null) {
                                // Crop fills the square media area without distortion, trimming
                                // whichever side overflows.
                                Image(
                                    bitmap,
                                    contentDescription = item.title,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                // Without artwork, show the shelf icon centred at 30% of the artwork size
                                Icon(
                                    icon,
                                    contentDescription = null,
                                    modifier = Modifier.align(Alignment.Center).size(artworkSize * 0.3f),
                                    tint = colors.placeholderTint(),
                                )
                            }
                        },
                        footer = {
                            Text(
                                item.title,
                                color = colors.textPrimary,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = Typography.cardTitle(),
                            )
                            if (item.subtitle.isNotEmpty()) {
                                // Skipped for an empty subtitle so the footer holds just the title
                                // instead of a blank second line.
                                Text(
                                    item.subtitle,
                                    color = colors.textSecondary,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = Typography.cardSubtitle(),
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Static message with no actions, shown only when both lists are empty.
 */
@Composable
private fun OfflineEmptyState() {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spacingXl()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingMd()),
    ) {
        Icon(Icons.Filled.ArrowCircleDown, contentDescription = null, modifier = Modifier.size(48.dp), tint = colors.textSecondary)
        Text("Nothing downloaded yet", color = colors.textPrimary, style = Typography.headline())
        // Capped at 420dp so the explanation wraps into short lines on wide windows while the
        // column keeps it centred.
        Text(
            "Offline Mode shows only downloaded music. Turn it off to browse your library and download tracks, albums, or playlists.",
            color = colors.textSecondary,
            style = Typography.body,
            modifier = Modifier.widthIn(max = 420.dp),
        )
    }
}
