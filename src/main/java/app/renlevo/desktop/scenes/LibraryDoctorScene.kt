/*
 * Draws the Library Doctor screens from the flows of a LibraryDoctorViewModel. LibraryDoctorScene
 * reads the view model's ui state and shows one of four pages. Each page collects the flows it
 * needs, such as scan state, issues, the write gate's busy flag, the folder and the review, and
 * redraws when they change. Buttons only call view model methods, and their results come back
 * through those same flows, so the pages keep no state of their own beyond scroll position. The
 * workspace and lyrics pages share the review sheet, whose rows read their ticks from
 * LocalReviewChoice. followLibraryDoctor and chooseMusicFolder run outside composition.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.FindingReasons
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.LibraryDetail
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.librarydoctor.LibraryDoctor
import app.renlevo.desktop.librarydoctor.LibraryDoctorGate
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.LibraryDoctorText
import app.renlevo.desktop.librarydoctor.LibraryDoctorUi
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.librarydoctor.LookupService
import app.renlevo.desktop.librarydoctor.RestoreOutcome
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import app.renlevo.desktop.onPress
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The Library Doctor destination: the checks over the music folder on this computer and what they
 * found, album by album, with the review of the fixes before they are written; the missing-lyrics
 * run, the history of writes with their undo, and the options page. The view model's
 * [LibraryDoctorUi] says which of them shows.
 */
@Composable
fun LibraryDoctorScene(model: AppState) {
    val viewModel = model.libraryDoctor
    val ui by viewModel.ui.collectAsState()
    // The server config is collected only to key the effect below on its base URL; a signed-out
    // null URL is a key too, so leaving a server also runs bindServer.
    val server by model.serverConfig.collectAsState()
    // The music folder is chosen per server: another server signed in to brings its own.
    LaunchedEffect(server?.baseUrl) { viewModel.bindServer() }
    // A lambda, so the dialog opens only when a button calls it, and it reads folderPath.value at
    // that moment rather than at composition, starting the dialog in the folder current then.
    val chooser = { chooseMusicFolder(viewModel.repository.folderPath.value) }
    when {
        ui.showsOptions -> LibraryDoctorOptionsPage(viewModel, chooser, OpenWorkspaceAction(viewModel))
        ui.showsLyrics -> LyricsPage(viewModel)
        ui.showsHistory -> HistoryPage(viewModel)
        else -> WorkspacePage(viewModel, ui, chooser) { model.openDetail(LibraryDetail.Album(it)) }
    }
}

/**
 * Follows the Library Doctor's open state ([LibraryDoctorViewModel.ui]): each opening after this
 * call (the sidebar row, "Show in Library Doctor" on an album page) calls [show], a close (hiding
 * it from the sidebar) calls [leave].
 */
internal fun followLibraryDoctor(scope: CoroutineScope, ui: StateFlow<LibraryDoctorUi>, show: () -> Unit, leave: () -> Unit): Job {
    // last starts at the value current at the call, so a state that is already open does not call
    // show; StateFlow's collect replays that value first, and it matches last, so nothing runs for
    // it.
    var last = ui.value
    return scope.launch {
        ui.collect { now ->
            if (now.isOpen && now.openToken != last.openToken) show() else if (!now.isOpen && last.isOpen) leave()
            // Updated after every value, whether or not a callback ran, so each comparison is
            // against the value just before.
            last = now
        }
    }
}

/** Asks for the music folder on this computer, starting in [current]; null when cancelled. */
internal fun chooseMusicFolder(current: String?): Path? {
    // A null current starts the chooser in the user's default directory.
    val chooser = JFileChooser(current).apply {
        dialogTitle = "Choose Your Music Folder"
        // With directories only, selectedFile is the folder itself rather than a file inside it.
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    }
    // A null parent makes the dialog free-standing, and the call blocks until it closes; cancel
    // and error both return null here.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    return chooser.selectedFile?.toPath()
}

// ---- The checks and their findings ----

@Composable
private fun WorkspacePage(
    viewModel: LibraryDoctorViewModel,
    ui: LibraryDoctorUi,
    chooser: () -> Path?,
    onOpenAlbum: (String) -> Unit,
) {
    // The main page: the check list on the left and, on the right, the chosen check's findings
    // with the review sheet below them in one scrolling list.
    val colors = AppTheme.colors
    val scan by viewModel.doctor.scanState.collectAsState()
    val status by viewModel.doctor.service.status.collectAsState()
    val issues by viewModel.doctor.issueStore.issues.collectAsState()
    val checks by viewModel.checkItems.collectAsState()
    val busy by viewModel.writeGate.busy.collectAsState()
    val folder by viewModel.repository.folderPath.collectAsState()
    val review by viewModel.review.collectAsState()
    // The findings of the chosen check, by album name.
    val findings = remember(issues, ui.selectedCheck) { viewModel.rows().map { it.item() }.filter { it.check == ui.selectedCheck } }
    val listState = rememberLazyListState()
    Column(Modifier.fillMaxSize().padding(start = Spacing.screenHorizontal, end = Spacing.screenHorizontal, top = Spacing.screenTop)) {
        SceneHeader("Library Doctor") {
            Button("Find Missing Lyrics", onClick = viewModel::openLyrics)
            Button("History", onClick = viewModel::openHistory)
            Button("Options", onClick = OpenOptionsRef(viewModel))
            // The button is disabled while a write holds the gate or no folder is chosen; during a
            // run only its label changes, so it stays pressable unless busy is also set.
            Button(
                if (scan.isRunning) "Checking…" else "Run Checks",
                ButtonStyle.PRIMARY,
                { viewModel.runChecks() },
                enabled = !busy && folder != null,
                modifier = Modifier.testTag("libraryDoctorRun"),
            )
        }
        LibraryFolderRow(viewModel.repository, chooser)
        if (!viewModel.repository.active) {
            Text("Sign in to a server to choose its music folder.", style = Typography.body, color = colors.textSecondary)
        }
        ScanLine(scan, status)
        // weight(1f) gives this row the height left under the header, folder row and scan line;
        // the check list takes a fixed 220 dp and the findings take the rest of the width.
        Row(Modifier.weight(1f).padding(top = Spacing.medium), horizontalArrangement = Arrangement.spacedBy(Spacing.large)) {
            LazyColumn(Modifier.width(220.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                val content = DoctorItemContent(checks, colors)
                // Pressing a check and "Show All Albums" both call openCheck with null as the
                // first argument, so leaving a focused album and switching checks take the same
                // path.
                items(checks.size) { index ->
                    val chosen = checks[index].check == ui.selectedCheck
                    Box(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(Shapes.small))
                            .background(if (chosen) colors.selection else colors.surface)
                            .onPress { viewModel.openCheck(null, checks[index].check) }
                            .padding(Spacing.small),
                    ) { content.renderItem(this@items, index) }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = Spacing.screenBottom),
                    verticalArrangement = Arrangement.spacedBy(Spacing.small),
                ) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SceneSectionHeader(ui.selectedCheck.title, Modifier.weight(1f))
                            if (findings.isNotEmpty()) {
                                // Review All shows only when the chosen check has findings, and is
                                // disabled while the gate is busy.
                                Button("Review All", onClick = { viewModel.reviewCheck(ui.selectedCheck) }, enabled = !busy)
                            }
                        }
                    }
                    if (findings.isEmpty()) {
                        item {
                            // A null checkedAt means no run has finished yet, which tells "never
                            // checked" apart from "checked, nothing found".
                            val text = if (scan.checkedAt == null) "Run the checks to see what they find." else "Nothing found."
                            Text(text, style = Typography.body, color = colors.textSecondary)
                        }
                    }
                    // rowContent receives untyped values and casts them back; the casts hold as
                    // long as the caller passes a LibraryDoctorFinding and a lookup result or
                    // null, as showFinding does.
                    val content = FindingItemContent(
                        findings,
                        viewModel,
                        ui.focusedAlbumId,
                        !busy,
                        rowContent = { finding, lookup -> ReleaseChoices(viewModel, finding as LibraryDoctorFinding, lookup as LookupService.LookupResult?, !busy) },
                        onAction = { viewModel.reviewFinding(it) },
                        onSelect = { finding -> finding.albumIds.firstOrNull()?.let(onOpenAlbum) },
                        onDismiss = { viewModel.openCheck(null, ui.selectedCheck) },
                    )
                    // The "finding-" prefix keeps these keys apart from the sheet's "review-" and
                    // "written-" keys in the same LazyColumn, where keys must be unique.
                    items(findings.size, key = { "finding-" + findings[it].id }) { content.composeItem(this, it) }
                    // Lyrics sheets are left to the lyrics page. The sheet stays here while it has
                    // items even after the findings empty out.
                    if (!review.isLyricsSheet() && (findings.isNotEmpty() || review.items.isNotEmpty())) reviewSheet(viewModel, review, busy)
                }
                ScrollableContainer(listState)
            }
        }
    }
}

/** How the last check went: its progress while it runs, why it stopped, or what it read. */
@Composable
private fun ScanLine(scan: LibraryDoctorState, status: app.renlevo.desktop.librarydoctor.CheckService.Status) {
    val colors = AppTheme.colors
    // Order matters: a running check shows progress even if an old error is set; an error outranks
    // the last result; with none of these, the line is left out.
    val text = when {
        scan.isRunning -> LibraryDoctorText.progressText(scan.progress)
        scan.error != null -> scan.error
        scan.checkedAt != null -> buildString {
            append("Checked ${status.checked} songs: ")
            // status.count counts albums: 1 gives "1 album needs a look.", 3 gives "3 albums need
            // a look.".
            append(if (status.count == 1) "1 album needs a look." else "${status.count} albums need a look.")
            // Zero counts of missing or unreadable songs add nothing to the line.
            if (status.notFound > 0) append(" Not found in your music folder: ${status.notFound}.")
            if (status.unreadable > 0) append(" Unreadable: ${status.unreadable}.")
        }
        else -> null
    } ?: return
    Text(
        text,
        style = Typography.caption,
        color = if (scan.error != null) colors.error else colors.textSecondary,
        modifier = Modifier.padding(top = Spacing.small),
    )
}

/**
 * One finding: the album (and its artist), why it was named, and what can be done: review its
 * fixes ([onAction]), look up its release on MusicBrainz, open the album ([onSelect]), leave the
 * album or the artist out. A [selected] finding (the album a page sent here) is outlined, with
 * [onDismiss] to show every album again. [rowContent] draws under it, given the finding and its
 * MusicBrainz lookup. [enabled] is false while another job touches the folder.
 */
@Composable
fun showFinding(
    viewModel: LibraryDoctorViewModel,
    finding: LibraryDoctorFinding,
    selected: Boolean,
    enabled: Boolean,
    rowContent: (@Composable (Any?, Any?) -> Unit)?,
    onAction: ((LibraryDoctorFinding) -> Unit)?,
    onSelect: ((LibraryDoctorFinding) -> Unit)?,
    onDismiss: (() -> Unit)?,
) {
    val colors = AppTheme.colors
    // One map for all lookups, keyed by finding id; every card collects it and picks its own entry
    // below.
    val lookups by viewModel.lookups.states.collectAsState()
    val shape = RoundedCornerShape(Shapes.medium)
    Column(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, if (selected) colors.accent else colors.border, shape)
            .padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // The artist is appended after " · " only when it is non-empty, for example "Name ·
        // Artist" or just "Name".
        Text(
            finding.displayName() + if (finding.artist.isEmpty()) "" else " · ${finding.artist}",
            style = Typography.title,
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The folder line shows only when the folder is present and non-empty.
        finding.folder?.takeIf { it.isNotEmpty() }?.let { Text(it, style = Typography.caption, color = colors.textTertiary) }
        Text(FindingReasons.describe(finding), style = Typography.caption, color = colors.textSecondary)
        Row(Modifier.padding(top = Spacing.xs), horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
            // Only Review Fixes and Look Up Release follow enabled; Open Album and the ignore
            // buttons stay pressable while a job runs.
            onAction?.let { Button("Review Fixes", ButtonStyle.PRIMARY, { it(finding) }, enabled = enabled) }
            Button("Look Up Release", onClick = { viewModel.lookupRelease(finding) }, enabled = enabled)
            onSelect?.let { Button("Open Album", onClick = { it(finding) }) }
            // Each of the finding's album ids is ignored, each with the same name and artist.
            Button("Ignore Album", onClick = { finding.albumIds.forEach { id -> viewModel.ignores.ignoreAlbum(id, finding.name, finding.artist) } })
            // Ignore Artist shows only when the finding has an artist id.
            finding.artistId?.let { id -> Button("Ignore Artist", onClick = { viewModel.ignores.ignoreArtist(id, finding.artist) }) }
            // Shows only on the focused card and only when the caller gave a way to leave the
            // focus.
            if (selected && onDismiss != null) Button("Show All Albums", onClick = onDismiss)
        }
        // The lookup is null until a lookup has started for this finding, and ReleaseChoices then
        // draws nothing.
        rowContent?.invoke(finding, lookups[finding.id])
    }
}

/** The releases MusicBrainz found for [finding], each offered as the album's release id. */
@Composable
private fun ReleaseChoices(viewModel: LibraryDoctorViewModel, finding: LibraryDoctorFinding, lookup: LookupService.LookupResult?, enabled: Boolean) {
    val colors = AppTheme.colors
    when (lookup) {
        null -> Unit
        LookupService.LookupResult.Searching -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
            CircularProgressIndicator(Modifier.size(14.dp), color = colors.accent, strokeWidth = 2.dp)
            Text("Asking MusicBrainz…", style = Typography.caption, color = colors.textSecondary)
        }
        is LookupService.LookupResult.Failed -> Text(lookup.message, style = Typography.caption, color = colors.error)
        is LookupService.LookupResult.Results -> {
            // An empty result shows this line, and the loop below then draws no rows.
            if (lookup.releases.isEmpty()) Text("MusicBrainz knows no release by this name.", style = Typography.caption, color = colors.textSecondary)
            lookup.releases.forEach { release ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                    // Missing facts are dropped: artist "X", no date, country "GB" and 12 tracks
                    // give "X · GB · 12 tracks". With no facts at all, the title is followed by a
                    // bare " — ".
                    val facts = listOfNotNull(release.artist, release.date, release.country, release.trackCount?.let { "$it tracks" })
                    Text(
                        release.title + " — " + facts.joinToString(" · "),
                        style = Typography.caption,
                        color = colors.textPrimary,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Button("Use This Release", onClick = { viewModel.useRelease(finding, release) }, enabled = enabled)
                }
            }
        }
    }
}

// ---- The review sheet ----

/** Which review items are ticked, and whether the ticks can change now. */
private class ReviewChoice(val selected: Set<String>, val enabled: Boolean)

/**
 * The default is empty and disabled, so a panel drawn without a provider shows no ticks and cannot
 * change them.
 */
private val LocalReviewChoice = compositionLocalOf { ReviewChoice(emptySet(), false) }

/** The sheet holds new .lrc files (a lyrics run) rather than the fixes of a check. */
private fun LibraryDoctor.LibraryDoctorUiState.isLyricsSheet(): Boolean =
    items.isNotEmpty() && items.all { it.fix is LibraryDoctor.Fix.LyricsFile }

/**
 * The review sheet: each fix with what it changes and a tick, grouped by album, and the write;
 * once written, how each went. Writing passes [LibraryDoctorGate]: while it is locked the sheet
 * says so and offers no write.
 */
private fun LazyListScope.reviewSheet(viewModel: LibraryDoctorViewModel, review: LibraryDoctor.LibraryDoctorUiState, busy: Boolean) {
    // With nothing preparing, no items and no message, the sheet adds no rows at all, not even its
    // header.
    if (!review.preparing && review.items.isEmpty() && review.message == null) return
    item { SceneSectionHeader(if (review.written) "Written" else "Fixes to Write") }
    if (review.preparing) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                CircularProgressIndicator(Modifier.size(14.dp), color = AppTheme.colors.accent, strokeWidth = 2.dp)
                Text("Planning the fixes…", style = Typography.caption, color = AppTheme.colors.textSecondary)
            }
        }
    }
    review.message?.let { message -> item { Text(message, style = Typography.body, color = AppTheme.colors.textSecondary) } }
    // Once written, items are drawn without ticks, and the only action left is opening History to
    // undo.
    if (review.written) {
        items(review.items.size, key = { "written-" + review.items[it].id }) { index ->
            LibraryDoctorItemContent(review.items, AppTheme.colors)(this, index)
        }
        item { Button("Undo in History", onClick = viewModel::openHistory) }
    } else if (review.items.isNotEmpty()) {
        // Each row collects the selection itself and provides it through LocalReviewChoice, so
        // renderPanel reads its tick without taking the set as a parameter. Ticks lock while the
        // gate is busy or this sheet is writing.
        items(review.items.size, key = { "review-" + review.items[it].id }) { index ->
            val selected by viewModel.writeGate.selected.collectAsState()
            CompositionLocalProvider(LocalReviewChoice provides ReviewChoice(selected, !busy && !review.writing)) {
                DoctorIndexedItemContent(review.items, review, AppTheme.colors, viewModel).renderIndexedItem(this, index)
            }
        }
        item { WriteBar(viewModel, review, busy) }
    }
}

/**
 * One fix of the review sheet: its tick (none when nothing can be written, with the reason), the
 * file or folder it writes, and each change.
 */
@Composable
fun renderPanel(item: LibraryDoctor.ReviewItem, onSelectionChange: (Boolean) -> Unit) {
    val colors = AppTheme.colors
    // Taken from the nearest provider, which is the one reviewSheet sets per row.
    val choice = LocalReviewChoice.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Shapes.small)).background(colors.surface).padding(Spacing.small),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // A review item without a fix never shows ticked and cannot be ticked, even if its id is
        // in the selection; its skipReason says why.
        Checkbox(
            checked = item.fix != null && item.id in choice.selected,
            onCheckedChange = onSelectionChange,
            enabled = item.fix != null && choice.enabled,
            modifier = Modifier.size(20.dp),
            colors = CheckboxDefaults.colors(checkedColor = colors.accent),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.title, style = Typography.label, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            item.details.forEach { Text(it, style = Typography.caption, color = colors.textSecondary) }
            (item.imageFile ?: item.lyricsFile)?.let { Text("Creates $it", style = Typography.caption, color = colors.textTertiary) }
            item.skipReason?.let { Text(it, style = Typography.caption, color = colors.warning) }
        }
    }
}

/**
 * The write controls under the review sheet: how a write is kept, a locked note when the gate
 * refuses, and the button with the number of ticked fixes.
 */
@Composable
private fun WriteBar(viewModel: LibraryDoctorViewModel, review: LibraryDoctor.LibraryDoctorUiState, busy: Boolean) {
    val colors = AppTheme.colors
    val selected by viewModel.writeGate.selected.collectAsState()
    val unlock by LibraryDoctorGate.isBusy().collectAsState()
    // The value collected from the gate is handed to allowsLibraryDoctor, and its answer decides
    // both the locked note and whether the button can be pressed.
    val unlocked = LibraryDoctorGate.allowsLibraryDoctor(unlock)
    // Only ticked ids of items in this sheet that still have a fix are counted. Example: 5 items
    // with 3 ticked, one of them without a fix, gives 2 and "Write 2 Fixes".
    val count = review.items.count { it.fix != null && it.id in selected }
    Column(Modifier.padding(top = Spacing.small), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        // Songs are edited through a copy; cover and lyrics files are new files beside them.
        val editsSongs = review.items.any { it.fix is LibraryDoctor.Fix.Tags }
        Text(
            if (editsSongs) {
                "Each change goes into the journal before its file is touched; a copy of the file is edited and " +
                    "checked that its audio is unchanged before it takes the file's place. History can undo it."
            } else {
                "Each new file goes into the journal as it is made. History can undo it."
            },
            style = Typography.caption,
            color = colors.textSecondary,
        )
        if (!unlocked) {
            Text(
                "Writing the fixes needs the Library Doctor unlock, which this build can't sell. The checks and the report stay free.",
                style = Typography.caption,
                color = colors.warning,
                modifier = Modifier.testTag("libraryDoctorLocked"),
            )
        }
        Button(
            when {
                review.writing -> "Writing…"
                count == 1 -> "Write 1 Fix"
                else -> "Write $count Fixes"
            },
            ButtonStyle.PRIMARY,
            { viewModel.writeSelected() },
            enabled = unlocked && count > 0 && !busy,
            modifier = Modifier.testTag("libraryDoctorWrite"),
        )
    }
}

// ---- Missing lyrics ----

@Composable
private fun LyricsPage(viewModel: LibraryDoctorViewModel) {
    // The missing-lyrics page: start or stop the run, its progress and summary, and the review
    // sheet holding the new .lrc files.
    val colors = AppTheme.colors
    val progress by viewModel.lyricsProgress.collectAsState()
    val summary by viewModel.lyricsSummary.collectAsState()
    val review by viewModel.review.collectAsState()
    val busy by viewModel.writeGate.busy.collectAsState()
    val folder by viewModel.repository.folderPath.collectAsState()
    val listState = rememberLazyListState()
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Spacing.screenHorizontal, Spacing.screenTop, Spacing.screenHorizontal, Spacing.screenBottom),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            item { BackButton(OpenWorkspaceAction(viewModel), "Library Doctor") }
            item {
                SceneHeader("Missing Lyrics") {
                    // progress is non-null only while a run goes, so the header offers Stop then
                    // and Find otherwise.
                    if (progress != null) {
                        Button("Stop", onClick = viewModel::stopLyrics)
                    } else {
                        Button("Find Missing Lyrics", ButtonStyle.PRIMARY, { viewModel.findMissingLyrics() }, enabled = !busy && folder != null)
                    }
                }
            }
            item {
                Text(
                    "Looks for the songs in your music folder without an .lrc file beside them. Your server is asked " +
                        "first, since its lyrics plugin writes the file itself; the rest are looked up on lrclib.net, " +
                        "and what it has is offered below as new .lrc files.",
                    style = Typography.body,
                    color = colors.textSecondary,
                )
            }
            // The Find button above is also disabled without a folder; this line gives the reason.
            if (folder == null) item { Text("Choose the music folder in Options first.", style = Typography.body, color = colors.warning) }
            progress?.let { state -> item { Text(LibraryDoctorText.progressText(state), style = Typography.label, color = colors.textPrimary) } }
            summary?.let { counts ->
                items(LibraryDoctorText.checkSummaryLines(counts)) { Text(it, style = Typography.caption, color = colors.textSecondary) }
            }
            // The sheet shows when it holds lyrics files, or after a run left a summary but no
            // items; in that case reviewSheet shows only its message or its preparing state, and
            // nothing at all when neither is set.
            if (review.isLyricsSheet() || (review.items.isEmpty() && summary != null)) reviewSheet(viewModel, review, busy)
        }
        ScrollableContainer(listState)
    }
}

// ---- History and undo ----

@Composable
private fun HistoryPage(viewModel: LibraryDoctorViewModel) {
    // The write history, newest entries as the view model orders them, each with its undo, and the
    // results of the last undo above them.
    val colors = AppTheme.colors
    val runs by viewModel.history.collectAsState()
    val results by viewModel.restoreResults.collectAsState()
    val busy by viewModel.writeGate.busy.collectAsState()
    val listState = rememberLazyListState()
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Spacing.screenHorizontal, Spacing.screenTop, Spacing.screenHorizontal, Spacing.screenBottom),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            item { BackButton(OpenWorkspaceAction(viewModel), "Library Doctor") }
            item { SceneHeader("History") }
            item {
                Text(
                    "Every write is kept in the journal before the file changes. Undo puts back what a write changed, " +
                        "newest first, in files still inside your music folder; a file changed since is left alone.",
                    style = Typography.body,
                    color = colors.textSecondary,
                )
            }
            // The results of the last undo show only while the view model still holds some.
            if (results.isNotEmpty()) {
                item { SceneSectionHeader("Last Undo") }
                items(results) { RestoreLine(it) }
            }
            if (runs.isEmpty()) {
                item { EmptyState("Nothing written yet", "The fixes you write show here, with a way to undo them.", Icons.Filled.History) }
            }
            // Keyed by correctionID, so a row keeps its place when an undo marks it done or a new
            // write is added.
            items(runs, key = { it.correctionID }) { run ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(Shapes.small)).background(colors.surface).padding(Spacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The date is shown in local time, then the count: "1 file" or, for
                        // example, "7 files".
                        Text(
                            localTime(run.date) + " · " + if (run.files.size == 1) "1 file" else "${run.files.size} files",
                            style = Typography.label,
                            color = colors.textPrimary,
                        )
                        // At most four paths are listed and the rest are counted: 7 files give
                        // four lines and "and 3 more". Middle ellipsis keeps both ends of a long
                        // path.
                        run.files.take(4).forEach { Text(it, style = Typography.caption, color = colors.textSecondary, maxLines = 1, overflow = TextOverflow.MiddleEllipsis) }
                        if (run.files.size > 4) Text("and ${run.files.size - 4} more", style = Typography.caption, color = colors.textTertiary)
                    }
                    // An undone run loses its button, so it cannot be undone twice from here.
                    if (run.undone) {
                        Text("Undone", style = Typography.caption, color = colors.textTertiary)
                    } else {
                        Button("Undo", onClick = { viewModel.undo(run.correctionID) }, enabled = !busy)
                    }
                }
            }
        }
        ScrollableContainer(listState)
    }
}

@Composable
private fun RestoreLine(result: TagWriteRestoreResult) {
    val colors = AppTheme.colors
    // The when covers every outcome; only Failed carries a reason, which is shown after "Failed:".
    val (text, color) = when (val outcome = result.outcome) {
        RestoreOutcome.Restored -> "Restored" to colors.success
        RestoreOutcome.Missing -> "Missing or unreadable" to colors.error
        RestoreOutcome.Conflict -> "Changed since the write, left alone" to colors.warning
        RestoreOutcome.Skipped -> "Outside your music folder, left alone" to colors.textTertiary
        is RestoreOutcome.Failed -> "Failed: ${outcome.reason}" to colors.error
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
        Text(result.filePath, style = Typography.caption, color = colors.textSecondary, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
        Text(text, style = Typography.caption, color = color)
    }
}

/** A journal stamp (ISO-8601, UTC) in this computer's time zone; as stored when it can't be read. */
private fun localTime(stamp: String): String =
    runCatching { Instant.parse(stamp).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")) }
        .getOrDefault(stamp)
