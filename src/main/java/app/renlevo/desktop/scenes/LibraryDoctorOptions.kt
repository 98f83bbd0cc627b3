/*
 * Builds the Compose screens and pieces for Library Doctor: an options page of titled sections, a
 * banner on a flagged album, a badge on album tiles and a purchases card. Each piece reads shared
 * flows and checks LibraryDoctorGate, the server config store or LibraryDoctorPolicy before it
 * draws anything. Folder picks go from pathProvider to the repository's saveFolder. Ignore and
 * undo actions go through viewModel.ignores, and its state in turn fills the ignored albums and
 * artists lists. Findings come from the issue store as a map keyed by album id.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.librarydoctor.LibraryDoctorIgnoredItem
import app.renlevo.android.api.librarydoctor.LibraryDoctorLookup
import app.renlevo.android.model.Album
import app.renlevo.android.model.librarydoctor.FindingReasons
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorPolicy
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.librarydoctor.LibraryDoctorGate
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.librarydoctor.LibraryRepository
import app.renlevo.desktop.librarydoctor.ServerConfigStore
import app.renlevo.desktop.onPress
import app.renlevo.desktop.scenes.AlbumMenuBuilder.monitorHeartIcon
import app.renlevo.desktop.scenes.AlbumMenuBuilder.purchaseRow
import java.nio.file.Path

// Shows the chosen library folder with buttons to change or forget it, or a button to choose one
// when none is set. Nothing is shown while the repository is not active.
@Suppress("FunctionNaming")
@Composable
fun LibraryFolderRow(
    repository: LibraryRepository,
    pathProvider: () -> Path?,
    hint: String? = "Library Doctor reads and fixes the files in this folder.",
) {
    val colors = AppTheme.colors
    // Collecting the folder path makes the row recompose whenever the saved folder changes. A null
    // path hides the path line and offers only Choose Folder.
    val folder by repository.folderPath.collectAsState()
    if (!repository.active) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "Library folder on this computer",
                color = colors.textPrimary,
                style = Typography.label,
            )
            // MiddleEllipsis keeps both the start and the end of a long path visible on the single
            // line.
            folder?.let {
                Text(
                    it,
                    color = colors.textSecondary,
                    style = Typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.MiddleEllipsis,
                )
            }
            hint?.let {
                Text(
                    it,
                    color = colors.textSecondary,
                    style = Typography.caption,
                )
            }
        }
        // The let block ends with a Button call, which returns Unit and not null, so the elvis
        // branch runs only when folder itself is null. With a folder you get Change and Forget;
        // without one you get Choose Folder alone.
        folder?.let {
            // Change and Choose Folder both ask pathProvider for a path. A null result, such as a
            // closed picker, leaves the saved folder as it was.
            Button("Change", ButtonStyle.SECONDARY, { forwardChosenPath(pathProvider, repository) })
            Button("Forget", ButtonStyle.SECONDARY, repository::removeFolder)
        } ?: Button("Choose Folder", ButtonStyle.SECONDARY, { forwardSelectedPath(pathProvider, repository) })
    }
}

/**
 * The options page stacks five sections in a fixed order under a back arrow and title. The view
 * model's ignores, its config store and the gate's busy flow are collected once here and passed
 * down to the sections that need them.
 */
@Composable
fun LibraryDoctorOptionsPage(
    viewModel: LibraryDoctorViewModel,
    pathProvider: () -> Path?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The ignores state holds the ignored album and artist lists, so both Ignored sections read
    // the same lookup.
    val scanState = viewModel.ignores.state.collectAsState()
    val configState = viewModel.configStore.state.collectAsState()
    // This busy state is what unlockSection receives as its unlockedState and passes to
    // allowsLibraryDoctor.
    val busyState = LibraryDoctorGate.isBusy().collectAsState()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The outer column scrolls the whole page. The inner column only caps the width, so on a
        // wide window the sections stay left-aligned at 720dp or less.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.extraLarge),
            horizontalAlignment = Alignment.Start,
        ) {
            // Caps the width of the section list.
            Column(
                modifier = Modifier.widthIn(max = 720.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.extraLarge),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        modifier = Modifier
                            .size(20.dp)
                            .onPress(onBack)
                            .testTag("libraryDoctorOptionsBack"),
                        tint = colors.textSecondary,
                    )
                    Text(
                        text = "Library Doctor Options",
                        style = AppTypography.title,
                        color = colors.textPrimary,
                    )
                }

                // ------------------------------------------------- sections

                doctorSection("Music Folder") {
                    folderSettings(viewModel, pathProvider, colors)
                }

                doctorSection("Purchase") {
                    unlockSection(colors, busyState)
                }

                doctorSection("Album Pages") {
                    AlbumMenuBuilder.ShowNoteAndStethoscopeToggles(viewModel, colors, configState)
                }

                doctorSection("Ignored Albums") {
                    IgnoredAlbumsContent(viewModel, scanState)
                }

                doctorSection("Ignored Artists") {
                    IgnoredArtistsContent(viewModel, scanState)
                }
            }
        }
    }
}

/**
 * A labeled section panel: an all-caps section label above a bordered
 * surface panel that fills the width of its column, with no elevation.
 */
@Composable
private fun doctorSection(
    title: String,
    content: @Composable () -> Unit,
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title.uppercase(),
            style = AppTypography.sectionLabel(),
            color = colors.textSecondary,
        )
        // Every elevation state is set to 0dp, so the card never lifts on hover, press, focus or
        // drag. Only the border sets it apart from the background.
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 0.dp,
                pressedElevation = 0.dp,
                focusedElevation = 0.dp,
                hoveredElevation = 0.dp,
                draggedElevation = 0.dp,
                disabledElevation = 0.dp,
            ),
            colors = CardDefaults.cardColors(
                containerColor = colors.surface,
                contentColor = colors.textPrimary,
            ),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(
                width = Dimens.borderWidth,
                color = colors.border,
            ),
        ) {
            // The content lambda is placed inside a padded column, so a section's items get medium
            // spacing without adding their own arrangement.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Spacing.medium),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }
    }
}

/**
 * Banner shown on an album that Library Doctor flagged. It lists the album's findings,
 * explains the first one and offers the actions for it.
 */
@Composable
fun LibraryDoctorAlbumBanner(viewModel: LibraryDoctorViewModel, albumId: String, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    val doctorState by viewModel.doctor.issueStore.issues.collectAsState()
    val configState by viewModel.configStore.state.collectAsState()
    val busy by LibraryDoctorGate.isBusy().collectAsState()

    // The banner only shows while Library Doctor applies under the current state and server config
    val streaming = LibraryDoctorGate.allowsLibraryDoctor(busy)

    // The unlocked flag comes from the showAlbumNotes server setting and not from a purchase
    // state.
    val unlocked = ServerConfigStore.showAlbumNotes(configState)
    // The banner needs both the gate and the album-notes setting to agree. If isActive returns
    // false, nothing is drawn.
    if (!LibraryDoctorPolicy.isActive(streaming, unlocked)) return
    // orEmpty turns an album that is missing from the issue map into an empty list, so the next
    // line returns early with no banner.
    val findings = doctorState[albumId].orEmpty()
    val finding = findings.firstOrNull() ?: return

    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.accent.copy(alpha = 0.12f))
            .border(1.dp, colors.accent.copy(alpha = 0.45f), shape)
            .padding(horizontal = Spacing.inset(), vertical = Spacing.gap)
            .testTag("libraryDoctorBanner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap),
    ) {
        Icon(
            imageVector = monitorHeartIcon(),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.accent,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Every finding's title shows on one line, but the caption explains only the first.
            // For findings A and B, the line reads "A · B" and the caption describes A.
            Text(
                text = findings.joinToString(" · ") { findingTitle(it) },
                style = Typography.label,
                color = colors.textPrimary,
            )
            Text(
                text = FindingReasons.describe(finding),
                style = Typography.caption,
                color = colors.textSecondary,
            )
        }
        WithTooltip("Library Doctor leaves this album out until you undo it in Library Doctor Options.") {
            // exclude is keyed only by albumId. The tooltip points to the options page as the
            // place where it is undone.
            Button("Leave this album out of Library Doctor", ButtonStyle.SECONDARY, { viewModel.exclude(albumId) })
        }

        // The jump to the check is shown only when the showInSidebar setting is on, and it always
        // opens the first finding's check.
        if (ServerConfigStore.showInSidebar(configState)) {
            Button("Show in Library Doctor", ButtonStyle.SECONDARY, { openFindingCheck(viewModel, albumId, finding) })
        }
    }
}

// Badge on an album tile, shown only when badges are enabled and the album has a finding.
@Composable
fun tileBadge(viewModel: LibraryDoctorViewModel, albumId: String, modifier: Modifier = Modifier) {
	val colors: ThemeColors = AppTheme.colors
	val settingsState = viewModel.configStore.state.collectAsState()
	val gateState = LibraryDoctorGate.isBusy().collectAsState()
	// The badge needs the gate to allow Library Doctor for the current busy value and also the
	// showCoverBadges setting. showsCoverBadges decides from those two flags.
	if (
		!LibraryDoctorPolicy.showsCoverBadges(
			LibraryDoctorGate.allowsLibraryDoctor(readBoolean(gateState)),
			ServerConfigStore.showCoverBadges(settingsState.value),
		)
	) {
		return
	}
	// A null or an empty findings list for this album both suppress the badge.
	if (viewModel.doctor.issueStore.issues.collectAsState().value[albumId].isNullOrEmpty()) return
	WithTooltip("Library Doctor found a problem with this album") {
		TileBadgeContent(modifier, colors)
	}
}
/**
 * Asks the provider for a path and saves it only when one came back. A null means no change.
 */
private fun forwardChosenPath(pathProvider: () -> Path?, repository: LibraryRepository) {
	val path = pathProvider()
	if (path != null) repository.saveFolder(path)
}
/**
 * Has the same body as forwardChosenPath: the Choose Folder button calls this one and Change calls
 * the other.
 */
private fun forwardSelectedPath(pathProvider: () -> Path?, repository: LibraryRepository) {
	val path = pathProvider()
	if (path != null) repository.saveFolder(path)
}
/**
 * Passes a null hint so LibraryFolderRow draws no hint of its own. The same sentence is then drawn
 * here as body text, so it shows even when the repository is inactive and the row itself draws
 * nothing.
 */
@Composable
fun folderSettings(viewModel: LibraryDoctorViewModel, pathProvider: () -> Path?, colors: ThemeColors) {
	LibraryFolderRow(viewModel.repository, pathProvider, null)
	// An inactive repository makes LibraryFolderRow return before drawing, so this notice is the
	// only folder prompt then.
	if (!viewModel.repository.active) {
		Text(
			text = "Sign in to a server to choose its music folder.",
			color = colors.textNotice,
			style = Typography.body,
		)
	}
	Text(
		text = "Library Doctor reads and fixes the files in this folder.",
		color = colors.textSecondary,
		style = Typography.body,
	)
}
@Composable
fun unlockSection(colors: ThemeColors, unlockedState: State<Boolean>) {
	Column(
		modifier = Modifier,
		verticalArrangement = Arrangement.spacedBy(space = 2.dp),
	) {
		// The platform check comes first: on a platform that isLibraryDoctor does not support, the
		// status reads "included" whatever the state holds. Otherwise the state's value decides
		// between unlocked and not unlocked.
		val status = if (!LibraryDoctorGate.isSupportedPlatform()) {
			"Library Doctor is included."
		} else if (LibraryDoctorGate.allowsLibraryDoctor(readBoolean(unlockedState))) {
			"Library Doctor is unlocked."
		} else {
			"Library Doctor is not unlocked."
		}
		Text(
			text = status,
			color = colors.textPrimary,
			style = Typography.heading,
		)
		Text(
			text = "The unlock writes the fixes into your files and shows Library Doctor's notes on album pages. The checks and the report stay free.",
			color = colors.textSecondary,
			style = Typography.body,
		)
		// The no-way-to-buy note depends only on allowsLibraryDoctor for the current value, not on
		// the platform check above.
		if (!LibraryDoctorGate.allowsLibraryDoctor(readBoolean(unlockedState))) {
			Text(
				text = "This build has no way to buy it yet.",
				color = colors.textSecondary,
				style = Typography.body,
			)
		}
	}
}
private fun setShowAlbumNotes(viewModel: LibraryDoctorViewModel, enabled: Boolean) {
	// Writes the album-notes flag under this key in the config store. The banner reads the setting
	// back through ServerConfigStore.showAlbumNotes.
	viewModel.configStore.setBoolean("renlevo.libraryDoctor.showAlbumNotes", enabled)
}

private fun setShowCoverBadges(viewModel: LibraryDoctorViewModel, enabled: Boolean) {
	// Writes the cover-badge flag. tileBadge reads it through ServerConfigStore.showCoverBadges.
	viewModel.configStore.setBoolean("renlevo.libraryDoctor.showCoverBadges", enabled)
}

private fun readBoolean(state: State<Boolean>): Boolean {
	// Reading value during composition subscribes the calling composable, so it recomposes when
	// the state changes.
	return state.value
}

// Ignored albums group of LibraryDoctorOptionsPage; each entry can be taken off the list again.
@Composable
private fun IgnoredAlbumsContent(viewModel: LibraryDoctorViewModel, lookup: State<LibraryDoctorLookup>) {
    // Undo removes an album from the ignore list by its id alone. The empty text names the two
    // places where albums get ignored.
    ignoredList(
        lookup.value.ignoredAlbums,
        "No ignored albums. Use Ignore This Album in an album's menu, or Hide for This Album on its page."
    ) { item -> viewModel.ignores.unignoreAlbum(item.id) }
}

// Ignored artists group of LibraryDoctorOptionsPage.
@Composable
private fun IgnoredArtistsContent(viewModel: LibraryDoctorViewModel, lookup: State<LibraryDoctorLookup>) {
    // Same list as for albums, but undo goes to unignoreArtist with the item's id.
    ignoredList(
        lookup.value.ignoredArtists,
        "No ignored artists. Use Ignore This Artist in an artist's menu."
    ) { item -> viewModel.ignores.unignoreArtist(item.id) }
}

// Passes a clicked entry of the ignored list on to its handler.
private fun forwardIgnoredItem(onItem: (LibraryDoctorIgnoredItem) -> Unit, item: LibraryDoctorIgnoredItem) {
    onItem(item)
}

// Rows of InAppPurchasesCard.
@Composable
private fun InAppPurchasesContent(
    onUnlock: () -> Unit,
    onRestore: () -> Unit,
    onRockbox: (() -> Unit)?,
    purchased: State<Boolean>
) {
    // The status text follows the same order as unlockSection: an unsupported platform shows
    // Included first, then the purchased value picks between Purchased and Not unlocked.
    purchaseRow(
        monitorHeartIcon(),
        "Library Doctor",
        "Writes the fixes Library Doctor finds into your files, through the review sheet. The checks and the report stay free.",
        when {
            !LibraryDoctorGate.isSupportedPlatform() -> "Included"
            LibraryDoctorGate.allowsLibraryDoctor(purchased.value) -> "Purchased"
            else -> "Not unlocked"
        },
        onUnlock,
        onRestore
    )
    // This row's status is fixed as Included. It passes null where the first row passes onUnlock,
    // and onRockbox, which may itself be null, as its second action.
    purchaseRow(
        Icons.Filled.Storage,
        "NaviSyncRock",
        "Send music to a connected Rockbox player. Its device settings are under Devices.",
        "Included",
        null,
        onRockbox
    )
}

private fun unignoreAlbum(viewModel: LibraryDoctorViewModel, album: Album) {
    viewModel.ignores.unignoreAlbum(album.id)
}

private fun ignoreAlbum(viewModel: LibraryDoctorViewModel, album: Album) {
    // A null artist is stored as an empty string, so the ignore entry always has a non-null
    // artist.
    viewModel.ignores.ignoreAlbum(album.id, album.name, album.artist ?: "")
}

// Label of a finding when the findings are joined into one line.
private fun findingTitle(finding: LibraryDoctorFinding): CharSequence = finding.check.title

// "Hide for This Album" button of LibraryDoctorAlbumBanner.
@Composable
private fun HideForAlbumButton(viewModel: LibraryDoctorViewModel, albumId: String, finding: LibraryDoctorFinding) {
    // The ignore entry takes its name and artist from the finding, not from an Album, so the
    // button works with only the album id and a finding.
    Button(
        "Hide for This Album",
        ButtonStyle.SECONDARY,
        { viewModel.ignores.ignoreAlbum(albumId, finding.name, finding.artist) }
    )
}

private fun openFindingCheck(viewModel: LibraryDoctorViewModel, albumId: String, finding: LibraryDoctorFinding) {
    // Only the finding's check is passed on, together with the album id that opens it.
    viewModel.openCheck(albumId, finding.check)
}

// Round badge of LibraryDoctorTileBadge with the Library Doctor icon.
@Composable
private fun TileBadgeContent(modifier: Modifier, colors: ThemeColors) {
    // Modifier order sets the sizes. The outer 6dp padding lies outside the clip and acts as
    // margin, and the inner 5dp lies inside the circle. A 9dp icon plus 5dp on each side gives a
    // circle 19dp across.
    Box(
        modifier.padding(6.dp).clip(CircleShape).background(colors.badgeColor).padding(5.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            monitorHeartIcon(),
            "Library Doctor found a problem with this album",
            Modifier.size(9.dp),
            tint = Color.White
        )
    }
}

/**
 * Draws one row per ignored item, with a name, an optional detail line and an Undo button. With no
 * items, it shows a single hint line instead.
 */
@Composable
private fun ignoredList(
    items: List<LibraryDoctorIgnoredItem>,
    emptyText: String,
    onRemove: (LibraryDoctorIgnoredItem) -> Unit,
) {
    val colors = AppTheme.colors
    // An empty list draws just the hint text and returns, so no rows or buttons appear.
    if (items.isEmpty()) {
        Text(emptyText, color = colors.textDim, style = Typography.bodySmall)
        return
    }
    items.forEach { item ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(item.name, color = colors.text, style = Typography.body)
                // The detail line is left out when the detail string is empty, so the row keeps to
                // a single line.
                if (item.detail.isNotEmpty()) {
                    Text(item.detail, color = colors.textMuted, style = Typography.bodySmall)
                }
            }
            // Undo hands the whole item to onRemove. The callers then use only its id.
            Button("Undo", ButtonStyle.SECONDARY, onClick = { onRemove(item) })
        }
    }
}

/**
 * Wraps the purchase rows in the same bordered section style as the options page. The three
 * callbacks are passed by position: onBuyCredits becomes onUnlock, onBuySubscription becomes
 * onRestore and onManageStore becomes onRockbox.
 */
@Composable
fun InAppPurchasesCard(
    onBuyCredits: () -> Unit,
    onBuySubscription: () -> Unit,
    onManageStore: (() -> Unit)?,
) {
    // The gate's busy flow is collected here and given to the rows as their purchased state.
    val busyState = LibraryDoctorGate.isBusy().collectAsState()
    doctorSection("In-App Purchases") {
        InAppPurchasesContent(onBuyCredits, onBuySubscription, onManageStore, busyState)
    }
}
