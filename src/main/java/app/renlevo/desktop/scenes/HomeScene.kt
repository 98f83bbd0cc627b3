/*
 * Draws the Home page and its section editor from data and callbacks the caller supplies. The only
 * state Home keeps is whether the editor is open. HomeScene walks the caller's section list in
 * order and picks, by a when, what each section draws: the Year in Review card, Quick Play, a
 * "Because you listened to" song shelf, or an album shelf looked up by the section's sort kind.
 * Album shelves switch on their load state, from a spinner to an error with retry, an empty note
 * or a row of tiles. The editor reorders the movable sections by drag, turning a drag's pixel
 * offset into a slot count, and shows or hides each section with a switch. A separate overlay lets
 * the user pick which song starts a Shuffle Mix.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.BecauseYouListenedShelf
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import kotlin.math.roundToInt

/** The quick-play cards of Home. */
enum class QuickPlayItem { SHUFFLE_MIX, RANDOM_ALBUM, FAVORITES, RANDOM_ARTIST }

/** Where a shelf's load stands, in the order [HomeSectionHelper.shelfStateFor] picks it. */
enum class ShelfState { CONTENT, LOADING, ERROR, EMPTY }

/** An album shelf of Home: its albums and where its load stands. */
data class ShelfContent(val shelf: HomeShelf, val state: ShelfState, val error: String?)

/**
 * Album shelves and the song shelf both use this width, so their tiles line up from row to row.
 */
private val ShelfTileWidth = 160.dp
/**
 * Editor rows have a fixed height, which lets a drag's pixel offset be turned into a count of rows
 * moved.
 */
private val EditorRowHeight = 48.dp

/**
 * Home: the shown [sections] in their order. Quick Play, the album shelves and "Because you
 * listened to" draw here; a section Home has nothing for is passed over. "Edit Home" opens the
 * section list, where sections are dragged into another order and shown or hidden.
 */
@Composable
fun HomeScene(
    sections: List<HomeSection>,
    shelves: Map<ShelfKind, ShelfContent>,
    becauseYouListened: BecauseYouListenedShelf<Track>?,
    quickPlayStatus: String?,
    onQuickPlay: (QuickPlayItem) -> Unit,
    onRetryShelf: (ShelfKind) -> Unit,
    onOpenAlbum: (Album) -> Unit,
    onPlayAlbum: (Album) -> Unit,
    onShuffleAlbum: (Album) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlayTracks: (List<Track>, Int) -> Unit,
    renderArtwork: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
    editor: @Composable (onDone: () -> Unit) -> Unit,
    onYearInReview: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // Editing is remembered only here; it shows the editor item and changes the header button's
    // label and style.
    var editing by remember { mutableStateOf(false) }
    // Shared with the scrollbar drawn over the list at the end of the Box.
    val listState = rememberLazyListState()
    Box(Modifier.fillMaxSize().background(colors.background)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = Spacing.screenTop, bottom = Spacing.screenBottom),
        ) {
            // Stable keys, "header", "editor", "status" and each section's name, let the lazy list
            // keep its items in place when the editor or status line appears.
            item(key = "header") {
                SceneHeader("Home", Modifier.padding(horizontal = Spacing.screenHorizontal)) {
                    ActionButton(Icons.Filled.Edit, if (editing) "Done" else "Edit Home", { editing = !editing }, primary = editing)
                }
            }
            if (editing) {
                // The editor slot receives a callback that closes editing, just as the header
                // button does.
                item(key = "editor") {
                    Box(Modifier.padding(horizontal = Spacing.screenHorizontal)) { editor { editing = false } }
                }
            }
            // The status line only exists while quickPlayStatus is non-null.
            quickPlayStatus?.let { status ->
                item(key = "status") {
                    Text(
                        status,
                        style = Typography.bodySmall,
                        color = colors.textSecondary,
                        modifier = Modifier.padding(horizontal = Spacing.screenHorizontal, vertical = Spacing.xs),
                    )
                }
            }
            // Sections draw in the order given. A section whose data is absent produces no item,
            // so it takes no space.
            for (section in sections) {
                val kind = section.sortType
                // The first matching branch wins. Year in Review with no handler, or Because You
                // Listened with no data, fall through to the sort-kind branch, and draw nothing
                // unless they have a sort kind with a shelf entry.
                when {
                    section == HomeSection.YEAR_IN_REVIEW && onYearInReview != null -> item(key = section.name) {
                        // The card gets half the section spacing above and below, and Quick Play
                        // gets half above; the shelves below get the full spacing above.
                        Box(Modifier.padding(horizontal = Spacing.screenHorizontal, vertical = ShelfSpacing.spacingFor(section) / 2)) {
                            YearInReviewCard(onYearInReview)
                        }
                    }
                    section == HomeSection.QUICK_PLAY -> item(key = section.name) {
                        Column(Modifier.padding(top = ShelfSpacing.spacingFor(section) / 2)) {
                            SectionTitle(section.displayTitle)
                            QuickPlayRow(onQuickPlay)
                        }
                    }
                    section == HomeSection.BECAUSE_YOU_LISTENED && becauseYouListened != null -> item(key = section.name) {
                        Column(Modifier.padding(top = ShelfSpacing.spacingFor(section))) {
                            SectionTitle("Because you listened to ${becauseYouListened.anchorArtist}")
                            TrackShelf(becauseYouListened.items, onPlayTracks, renderArtwork)
                        }
                    }
                    // A sort kind with no entry in shelves adds no item.
                    kind != null -> shelves[kind]?.let { content ->
                        item(key = section.name) {
                            Column(Modifier.padding(top = ShelfSpacing.spacingFor(section))) {
                                SectionTitle(content.shelf.title)
                                // Retry is bound to this shelf's kind, so only that shelf reloads.
                                AlbumShelf(content, { onRetryShelf(kind) }, onOpenAlbum, onPlayAlbum, onShuffleAlbum, onArtistClick, renderArtwork)
                            }
                        }
                    }
                }
            }
        }
        ScrollableContainer(listState)
    }
}

/** The entry to Year in Review: the year's listening, opened over the window. */
@Composable
private fun YearInReviewCard(onOpen: () -> Unit) {
    val colors = AppTheme.colors
    // The card is at most 460dp wide, with the accent at 16% alpha as its fill.
    Row(
        Modifier.widthIn(max = 460.dp).clip(RoundedCornerShape(Shapes.cardRadius())).background(colors.accent.copy(alpha = 0.16f))
            .onPress(onOpen).padding(Spacing.large),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        Icon(Icons.Filled.AutoAwesome, null, Modifier.size(28.dp), tint = colors.accent)
        Column(Modifier.weight(1f)) {
            Text(HomeSection.YEAR_IN_REVIEW.displayTitle, style = Typography.title, color = colors.textPrimary)
            Text("Your year in music: the songs, artists and albums you played most.", style = Typography.bodySmall, color = colors.textSecondary)
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    // Adds the screen's side padding to the section header, which the full-width lazy items don't
    // have.
    SceneSectionHeader(title, Modifier.padding(horizontal = Spacing.screenHorizontal))
}

@Composable
private fun AlbumShelf(
    content: ShelfContent,
    onRetry: () -> Unit,
    onOpenAlbum: (Album) -> Unit,
    onPlayAlbum: (Album) -> Unit,
    onShuffleAlbum: (Album) -> Unit,
    onArtistClick: (String) -> Unit,
    renderArtwork: @Composable (String?, Modifier) -> Unit,
) {
    val padding = Modifier.padding(horizontal = Spacing.screenHorizontal)
    // The load state alone chooses what shows. An error with a null message shows the banner with
    // empty text, and loading draws the indicator without the side padding.
    when (content.state) {
        ShelfState.LOADING -> LoadingIndicator(fillMaxSize = false)
        ShelfState.ERROR -> ErrorBanner(content.error.orEmpty(), onRetry, padding)
        ShelfState.EMPTY -> Text(
            "Nothing here yet.",
            style = Typography.bodySmall,
            color = AppTheme.colors.textSecondary,
            modifier = padding.padding(vertical = Spacing.small),
        )
        ShelfState.CONTENT -> LazyRow(
            contentPadding = PaddingValues(horizontal = Spacing.screenHorizontal, vertical = Spacing.small),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            // Lazy list keys must be unique, so a shelf must not hold the same album id twice.
            itemsIndexed(content.shelf.albums, key = { _, album -> album.id }) { _, album ->
                libraryAlbumTile(
                    album = album,
                    onClick = { onOpenAlbum(album) },
                    renderArtwork = renderArtwork,
                    onPlay = { onPlayAlbum(album) },
                    onShuffle = { onShuffleAlbum(album) },
                    onArtistClick = onArtistClick,
                    modifier = Modifier.width(ShelfTileWidth),
                )
            }
        }
    }
}

/** A row of song cards; a click plays the row from that song. */
@Composable
private fun TrackShelf(
    tracks: List<Track>,
    onPlayTracks: (List<Track>, Int) -> Unit,
    renderArtwork: @Composable (String?, Modifier) -> Unit,
) {
    val colors = AppTheme.colors
    LazyRow(
        contentPadding = PaddingValues(horizontal = Spacing.screenHorizontal, vertical = Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        // Click and the play button both play the whole shelf, starting at this song's index.
        itemsIndexed(tracks, key = { _, track -> track.id }) { index, track ->
            HoverLiftCard(
                modifier = Modifier.width(ShelfTileWidth),
                onClick = { onPlayTracks(tracks, index) },
                onPlay = { onPlayTracks(tracks, index) },
                mediaModifier = Modifier.fillMaxWidth().aspectRatio(1f),
                background = colors.surfaceVariant,
                content = {
                    if (track.coverArtId != null) {
                        // A song with no coverArtId gets the music-note fallback instead of a
                        // cover request.
                        renderArtwork(track.coverArtId, Modifier.fillMaxSize())
                    } else {
                        libraryArtworkFallback(Icons.Filled.MusicNote, Modifier.fillMaxSize())
                    }
                },
                footer = {
                    Text(track.title, style = Typography.itemTitle, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    track.artist?.let {
                        Text(it, style = Typography.itemSubtitle, color = colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                },
            )
        }
    }
}

/**
 * The Home section list: every section in its order, with a switch that shows or hides it.
 * A section that can be moved ([HomeSection.isShownByDefault]) has a handle to drag it up or
 * down; [onMove] gets its place among the movable sections and the place it was dropped on.
 */
@Composable
fun HomeSectionsEditor(
    sections: List<HomeSection>,
    isShown: (HomeSection) -> Boolean,
    onMove: (displayedIndex: Int, targetIndex: Int) -> Unit,
    onShownChange: (HomeSection, Boolean) -> Unit,
    onDone: () -> Unit,
) {
    val colors = AppTheme.colors
    // The row height in pixels, for the current density, which divides the drag offset into rows.
    val rowPx = with(LocalDensity.current) { EditorRowHeight.toPx() }
    // Only one row drags at a time; offset is its vertical translation in pixels since the drag
    // began.
    var dragged by remember { mutableStateOf<HomeSection?>(null) }
    var offset by remember { mutableFloatStateOf(0f) }
    // Only sections with isShownByDefault get a slot; each slot is its index in this sublist, and
    // indexOf gives -1 for the rest.
    val movable = sections.filter { it.isShownByDefault }
    Column(
        Modifier.fillMaxWidth().widthIn(max = 560.dp)
            .clip(RoundedCornerShape(Shapes.cardRadius()))
            .background(colors.surface)
            .padding(Spacing.medium),
    ) {
        Text("Drag the sections into the order Home shows them in.", style = Typography.bodySmall, color = colors.textSecondary)
        Spacer(Modifier.height(Spacing.small))
        for (section in sections) {
            // With movable sections interleaved with fixed ones, a section's slot can differ from
            // its row position in the full list.
            val slot = movable.indexOf(section)
            val isDragged = dragged == section
            // graphicsLayer moves only the drawn row, not its layout, so the other rows stay put
            // until onMove reorders the list.
            Row(
                Modifier.fillMaxWidth().height(EditorRowHeight)
                    .graphicsLayer { translationY = if (isDragged) offset else 0f }
                    .background(if (isDragged) colors.selection else Color.Transparent),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                // Fixed sections get a spacer of the handle's size, so their titles line up with
                // the movable ones.
                if (slot >= 0) {
                    // pointerInput is keyed on the section only, so the gesture outlives
                    // recompositions; currentSlot gives onDragEnd the slot the section holds at
                    // drop time.
                    val currentSlot by rememberUpdatedState(slot)
                    Icon(
                        Icons.Filled.DragIndicator, "Drag to reorder",
                        Modifier.size(20.dp).pointerInput(section) {
                            detectDragGestures(
                                onDragStart = { dragged = section; offset = 0f },
                                onDragEnd = {
                                    val target = currentSlot + (offset / rowPx).roundToInt()
                                    if (target != currentSlot) onMove(currentSlot, target)
                                    dragged = null
                                    offset = 0f
                                },
                                onDragCancel = { dragged = null; offset = 0f },
                                onDrag = { change, amount -> change.consume(); offset += amount.y },
                            )
                        },
                        tint = colors.textSecondary,
                    )
                } else {
                    Spacer(Modifier.size(20.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(section.displayTitle, style = Typography.body, color = colors.textPrimary, maxLines = 1)
                    section.description?.let {
                        Text(it, style = Typography.caption, color = colors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The switch only reports changes; its checked state comes back through isShown on
                // the next composition.
                Switch(
                    checked = isShown(section),
                    onCheckedChange = { onShownChange(section, it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.onPrimaryContainer,
                        checkedTrackColor = colors.primaryContainer,
                        uncheckedThumbColor = colors.secondary,
                        uncheckedTrackColor = colors.border,
                    ),
                )
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Button("Done", ButtonStyle.PRIMARY, onDone)
        }
    }
}

/**
 * Shuffle Mix asks which song starts it: the offered [choices], "Other songs" for the next ones,
 * "Just play" for the mix in its own order. A press outside the card closes it.
 */
@Composable
fun ShuffleMixChoicesPrompt(
    choices: List<Track>,
    onChoose: (Int) -> Unit,
    onNext: () -> Unit,
    onJustPlay: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    // The dimmed backdrop fills the window, and any press on it dismisses the prompt.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The empty onPress takes presses on the card, so clicks inside it do not reach the
        // backdrop and close it.
        Column(
            Modifier.width(420.dp)
                .clip(RoundedCornerShape(Shapes.cardRadius()))
                .background(colors.surface)
                .onPress { }
                .padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            Text("Start the Shuffle Mix with…", style = Typography.title, color = colors.textPrimary)
            // onChoose receives the position in choices, not a song id.
            choices.forEachIndexed { index, track ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(Shapes.small)).background(colors.surfaceVariant)
                        .onPress { onChoose(index) }.padding(horizontal = Spacing.medium, vertical = Spacing.small),
                ) {
                    Text(track.title, style = Typography.rowTitle, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    track.artist?.let { Text(it, style = Typography.bodySmall, color = colors.textSecondary, maxLines = 1) }
                }
            }
            // The buttons sit at the row's end, with "Just play" as the primary one.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.small, Alignment.End)) {
                Button("Other songs", ButtonStyle.SECONDARY, onNext)
                Button("Just play", ButtonStyle.PRIMARY, onJustPlay)
            }
        }
    }
}
