/*
 * Builds the Settings screen and every page it can open. SettingsScene owns the navigation state:
 * the chosen category, the open sub-page, the search query, the row found by search and the
 * sign-out confirmation. Every row action goes through one `open` callback, which runs an AppState
 * action, opens a dialog or overlay, or puts a sub-page in the right pane. Row controls read the
 * current DesktopSettings snapshot and write back through settingsStore.update with a copy
 * function, so the next snapshot recomposes them. Sub-pages collect their own AppState flows and
 * call onBack to return to the category.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.android.model.AccentColor
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.MetadataCorrection
import app.renlevo.android.model.settings.SettingCategory
import app.renlevo.android.model.settings.SettingItem
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.ConnectionDialog
import app.renlevo.desktop.Notices
import app.renlevo.desktop.ServerAddresses
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.SidebarItem
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.LyricsSelectionStore
import app.renlevo.desktop.data.ServerStore
import app.renlevo.desktop.licensing.LicenseManager
import app.renlevo.desktop.onPress
import app.renlevo.desktop.tui.TuiMain
import java.nio.file.Files
import kotlinx.coroutines.launch

/**
 * The Settings screen: the catalogue's categories on the left with a search over every setting,
 * the chosen category's rows on the right, and the sub-pages those rows open in their place.
 * Every change goes straight to the settings store, which writes it to disk.
 */
@Composable
fun SettingsScene(model: AppState) {
    // Every control on the page reads this snapshot, so an update shows up after the store emits
    // its next value.
    val settings by model.settingsStore.settings.collectAsState()
    // The first visit opens on SERVER. These remembered values last across recompositions but
    // start again when the scene leaves composition.
    var category by remember { mutableStateOf(SettingCategory.SERVER) }
    // Null shows the category page; any other value takes over the whole right pane.
    var subPage by remember { mutableStateOf<SettingsTarget?>(null) }
    var query by remember { mutableStateOf("") }
    // Only a click on a search result sets this. Clicking a category directly clears it, so the
    // tint and scroll follow only a search.
    var highlighted by remember { mutableStateOf<SettingItem?>(null) }
    var confirmSignOut by remember { mutableStateOf(false) }
    val colors = AppTheme.colors
    // Other screens can ask for a category by setting this flow; the effect below carries out the
    // jump.
    val requested by model.settingsCategoryRequest.collectAsState()
    // The effect is keyed on the requested value. Resetting the flow to null afterwards means a
    // later request for the same category changes the key again and runs once more.
    LaunchedEffect(requested) {
        requested?.let {
            category = it
            // The sub-page and query are cleared so the requested category's page and the category
            // list actually show.
            subPage = null
            query = ""
            model.settingsCategoryRequest.value = null
        }
    }
    // Branch order matters. Targets named explicitly are handled first, then any target in
    // SettingsOverlays.sheets, and only what is left becomes a sub-page.
    val open: (SettingsTarget) -> Unit = { target ->
        when (target) {
            // This only raises the confirmation; model.signOut runs from the dialog's confirm
            // button.
            SettingsTarget.RESET_PAIRING -> confirmSignOut = true
            SettingsTarget.LIBRARIES -> model.connectionDialog.value = ConnectionDialog.LIBRARIES
            SettingsTarget.SAVED_SERVERS -> model.connectionDialog.value = ConnectionDialog.MANAGE_SERVERS
            SettingsTarget.SAVE_CURRENT_SERVER -> {
                model.saveCurrentServer()
                Notices.Popup.show(Notices.Popup("Server saved", "It is in the server menu now."))
            }
            SettingsTarget.RUN_HEALTH_CHECK -> model.runServerHealthCheck()
            SettingsTarget.RUN_SETUP_AGAIN -> model.runSetupAgain()
            // prepareLog runs inside the click handler and shows its own notice.
            SettingsTarget.PREPARE_LOG -> prepareLog()
            in SettingsOverlays.sheets -> model.openSettingsOverlay(target)
            else -> subPage = target
        }
    }
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier.width(240.dp).fillMaxHeight().background(colors.surface).padding(Spacing.medium)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
            ) {
                // A non-blank query swaps the left column from categories to matching settings.
                FilterField(query, { query = it }, "Search settings", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.padding(top = Spacing.small))
                // A query of only spaces counts as empty and keeps the category list.
                if (query.isNotBlank()) {
                    // The search runs again on each recomposition of this column, so results
                    // follow every keystroke.
                    val results = SettingsRows.search(query)
                    if (results.isEmpty()) Text("No setting matches.", color = colors.textSecondary, style = Typography.caption)
                    for (item in results) {
                        // Shows each result as "label · category" because the same label can
                        // appear in more than one category.
                        SettingsNavRow("${item.label} · ${SettingsRows.categoryLabel(item.category)}", false) {
                            // Picking a result opens its category, marks the row for tinting and
                            // scrolling, and closes any sub-page. The query stays, so the results
                            // remain listed.
                            category = item.category
                            highlighted = item
                            subPage = null
                        }
                    }
                } else {
                    for (each in SettingsRows.categories) {
                        // A category is drawn as selected only while its own page shows, not while
                        // one of its sub-pages is open.
                        SettingsNavRow(SettingsRows.categoryLabel(each), each == category && subPage == null) {
                            category = each
                            highlighted = null
                            subPage = null
                        }
                    }
                }
            }
            // Takes all the width left after the fixed 240 dp column.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // The delegated var is copied to a local so the null check smart-casts.
                val page = subPage
                if (page != null) {
                    SettingsSubPage(model, page) { subPage = null }
                } else {
                    CategoryPage(model, category, settings, highlighted, open)
                }
            }
        }
        // Drawn after the Row inside the same Box, so the dialog sits over both panes.
        if (confirmSignOut) {
            ConfirmDialog(
                title = "Sign out?",
                message = "RenleVo forgets this server's sign-in. Your settings and downloads stay.",
                confirmLabel = "Sign Out",
                onConfirm = {
                    confirmSignOut = false
                    model.signOut()
                },
                onDismiss = { confirmSignOut = false },
            )
        }
    }
}

/**
 * Clip comes before background so the fill is rounded. onPress comes before padding so the padded
 * area is clickable too.
 */
@Composable
private fun SettingsNavRow(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Text(
        label,
        style = Typography.body,
        color = if (selected) colors.highlight else colors.textPrimary,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Shapes.small))
            .background(if (selected) colors.selection else colors.surface)
            .onPress(onClick).padding(horizontal = Spacing.small, vertical = 6.dp),
    )
}

/** One category: its rows with their controls, and what the category shows besides its rows. */
@Composable
private fun CategoryPage(
    model: AppState,
    category: SettingCategory,
    settings: DesktopSettings,
    highlighted: SettingItem?,
    open: (SettingsTarget) -> Unit,
) {
    val colors = AppTheme.colors
    // Passed down to every row so each control sends only a copy function and never touches the
    // store itself.
    val update: ((DesktopSettings) -> DesktopSettings) -> Unit = { change -> model.settingsStore.update(change) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.pagePadding),
        verticalArrangement = Arrangement.spacedBy(Spacing.large),
    ) {
        SceneHeader(SettingsRows.categoryLabel(category))
        Column(Modifier.widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(Spacing.large)) {
            // Category-specific cards come first, then the catalogue rows, then the shortcuts card
            // on that one category.
            CategoryExtras(model, category, settings)
            for (item in SettingsRows.rowsOf(category)) {
                // Exactly one row can match highlighted, because it holds the single item picked
                // from search.
                SettingRow(item, item == highlighted, settings, update, open)
            }
            if (category == SettingCategory.KEYBOARD_SHORTCUTS) {
                SubCard("Keyboard Shortcuts") {
                    Text("Every shortcut in the menu bar, in one list.", color = colors.textSecondary, style = Typography.body)
                    SubPlainButton("Show shortcuts") { open(SettingsTarget.KEYBOARD_SHORTCUTS) }
                }
            }
        }
    }
}

/** A catalogue row as a card: its label over its controls; a row found by search is tinted. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SettingRow(
    item: SettingItem,
    highlighted: Boolean,
    settings: DesktopSettings,
    update: ((DesktopSettings) -> DesktopSettings) -> Unit,
    open: (SettingsTarget) -> Unit,
) {
    val colors = AppTheme.colors
    // The controls decide the layout below: a single Open control or a single unnamed control each
    // get their own form.
    val controls = SettingsRows.controlsOf(item)
    // A row found by search scrolls into view when its page opens.
    val requester = remember { BringIntoViewRequester() }
    // Keyed on the Boolean, so it acts when a row becomes highlighted. runCatching keeps an
    // exception from bringIntoView out of the effect.
    LaunchedEffect(highlighted) { if (highlighted) runCatching { requester.bringIntoView() } }
    Column(
        Modifier.fillMaxWidth().bringIntoViewRequester(requester).clip(RoundedCornerShape(Shapes.medium))
            .background(if (highlighted) colors.accentSurface else colors.surface).padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // A row with one unnamed control shows it on the row's own line; others get the label above.
        val single = controls.singleOrNull()
        // True only when the row has exactly one control and it is an unnamed Toggle, Pick or
        // Step. That control then shows item.label itself, so the title line is skipped to avoid
        // showing the label twice.
        val inline = when (single) {
            is RowControl.Toggle -> single.label == null
            is RowControl.Pick<*> -> single.label == null
            is RowControl.Step -> single.label == null
            else -> false
        }
        // A row whose only control is Open puts its label and button on one line. return@Column
        // skips the loop below so the button is not drawn a second time.
        if (single is RowControl.Open) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(item.label, color = colors.textPrimary, style = Typography.body, modifier = Modifier.weight(1f))
                SubPlainButton(single.action) { open(single.target) }
            }
            return@Column
        }
        // A row with several controls, or with named ones, gets the label as a title above them.
        if (!inline) Text(item.label, color = colors.textPrimary, style = Typography.rowTitle)
        for (control in controls) {
            when (control) {
                is RowControl.Toggle -> SettingControls.switchRow(control.label ?: item.label, checked = control.get(settings)) { on ->
                    update { control.set(it, on) }
                }
                is RowControl.Pick<*> -> PickRow(control, item.label, settings, update)
                is RowControl.Step -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(control.label ?: item.label, color = colors.textPrimary, style = Typography.body)
                    // The formatted current value sits beside the label; the stepper at the right
                    // end changes it.
                    Text("  " + control.format(control.get(settings)), color = colors.textSecondary, style = Typography.body)
                    Spacer(Modifier.weight(1f))
                    SubStepper(control.get(settings), control.range) { wanted ->
                        // The stepper moves by one; the row's own step is applied from the current value.
                        val current = control.get(settings)
                        // Example: current 10, step 5, and the stepper reports 11, giving 10 + 1 ×
                        // 5 = 15. If it reports 9, the result is 5. Either result is clamped to
                        // control.range.
                        val next = (current + (wanted - current) * control.step).coerceIn(control.range)
                        update { control.set(it, next) }
                    }
                }
                is RowControl.Open -> SubPlainButton(control.action) { open(control.target) }
                is RowControl.Note -> Text(control.text, color = colors.textSecondary, style = Typography.caption)
            }
        }
    }
}

/**
 * The generic parameter ties the options, the current value and the chosen value to one type T, so
 * the choice can be handed back to control.set.
 */
@Composable
private fun <T> PickRow(
    control: RowControl.Pick<T>,
    rowLabel: String,
    settings: DesktopSettings,
    update: ((DesktopSettings) -> DesktopSettings) -> Unit,
) {
    // The control's own label wins; without one, the row's label names the picker.
    SubPickerRow(control.label ?: rowLabel, control.options, control.get(settings), control.name) { chosen ->
        update { control.set(it, chosen) }
    }
}

/** What a category shows above its rows: accounts, the licence, the sidebar rows, the accent. */
@Composable
private fun CategoryExtras(model: AppState, category: SettingCategory, settings: DesktopSettings) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    when (category) {
        SettingCategory.SERVER -> SubCard("Signed in") {
            val config by model.serverConfig.collectAsState()
            // The delegated value is copied locally so the null check smart-casts.
            val current = config
            if (current == null) {
                Text("Not signed in to a server.", color = colors.textSecondary, style = Typography.body)
            } else {
                SubRow("Address", current.baseUrl)
                // A blank username is shown as "API key".
                SubRow("User", current.username.ifBlank { "API key" })
            }
        }
        SettingCategory.SERVER_HEALTH -> SubCard("Last check") {
            val health by model.serverHealth.collectAsState()
            val checking by model.serverHealthRunning.collectAsState()
            val stats = health
            when {
                // A check in progress takes priority over the last results, which may be stale.
                checking -> Text("Checking a sample of your library…", color = colors.textSecondary, style = Typography.body)
                // Shows the placeholder when no results exist yet or they are not ready.
                stats == null || !stats.isReady -> Text("Not measured yet. Run check samples songs and artists from your server.", color = colors.textSecondary, style = Typography.body)
                else -> LibraryScanItem.entries.forEach { item -> SubRow(item.title, "${(item.fraction(stats) * 100).toInt()}%") }
            }
        }
        SettingCategory.APPEARANCE -> SubCard("Accent colour") {
            // The picker shows the stored accent as hex, and the chosen hex is turned back into an
            // AccentColor before it is stored.
            SettingsColorRow(SettingsRows.accentHex(settings)) { hex -> model.settingsStore.update { it.copy(accent = AccentColor.fromHex(hex)) } }
        }
        SettingCategory.LAST_FM -> LastFmAccountCard(model)
        SettingCategory.LISTEN_BRAINZ -> ListenBrainzAccountCard(model)
        SettingCategory.LICENCE -> SubCard("This copy") {
            val licence by model.licence.collectAsState()
            Text(licenceSummary(licence), color = colors.textPrimary, style = Typography.body)
        }
        SettingCategory.SIDEBAR -> SubCard("Rows") {
            // SETTINGS is left out of the list, so this page cannot remove its own way back from
            // the sidebar.
            for (item in SidebarItem.entries.filter { it != SidebarItem.SETTINGS }) {
                // Hidden rows are stored by enum name; a row counts as shown when its name is
                // absent.
                SettingControls.switchRow(item.label, checked = item.name !in settings.hiddenDestinations) { shown ->
                    model.settingsStore.update {
                        // Switching a row off adds its name to hiddenDestinations, and switching
                        // it on removes it.
                        it.copy(hiddenDestinations = if (shown) it.hiddenDestinations - item.name else it.hiddenDestinations + item.name)
                    }
                }
            }
            // This switch reads and writes libraryDoctor's own flag, not DesktopSettings.
            val doctorShown by model.libraryDoctor.showInSidebar.collectAsState()
            SettingControls.switchRow("Library Doctor", checked = doctorShown) { model.libraryDoctor.setShowInSidebar(it) }
        }
        SettingCategory.ABOUT -> SubCard("RenleVo") { SubRow("Version", TuiMain.VERSION) }
        else -> Unit
    }
}


/** The Last.fm account: linked as whom, or the steps that link it. */
@Composable
internal fun LastFmAccountCard(model: AppState) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    SubCard("Last.fm") {
        val accounts by model.enrichmentAccounts.collectAsState()
        val pending by model.lastFmPendingMessage.collectAsState()
        // Remembered only within the card, so it starts at false whenever the card re-enters
        // composition.
        var waiting by remember { mutableStateOf(false) }
        if (accounts.lastFmLinked) {
            SubRow("Linked as", accounts.lastFmUsername.orEmpty())
            SubPlainButton("Unlink") { model.disconnectLastFm() }
        } else {
            Text("Scrobble what you play and use your Last.fm history on Home.", color = colors.textSecondary, style = Typography.body)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                // The result of the start call decides whether the confirm button appears. A false
                // result hides it.
                SubPlainButton("Link Last.fm") { scope.launch { waiting = model.startLastFmAuth() } }
                // Only a result of exactly true hides the button again; false or null leaves it up
                // to try once more.
                if (waiting) SubPlainButton("I approved it") { scope.launch { if (model.finishLastFmAuth() == true) waiting = false } }
            }
        }
        // The model's pending message shows in both states, linked or not.
        pending?.let { Text(it, color = colors.textSecondary, style = Typography.caption) }
    }
}

/** The ListenBrainz account: linked as whom, or the token field that links it. */
@Composable
internal fun ListenBrainzAccountCard(model: AppState) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    SubCard("ListenBrainz") {
        val accounts by model.enrichmentAccounts.collectAsState()
        var token by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        if (accounts.listenBrainzLinked) {
            SubRow("Linked as", accounts.listenBrainzUsername.orEmpty())
            SubPlainButton("Unlink") { model.disconnectListenBrainz() }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                FilterField(token, { token = it }, "User token", width = 280.dp)
                // The token is trimmed before sending. The call's result replaces error, so a null
                // result clears an earlier message.
                SubPlainButton("Link", enabled = token.isNotBlank()) { scope.launch { error = model.connectListenBrainz(token.trim()) } }
            }
            error?.let { Text(it, color = colors.warning, style = Typography.caption) }
        }
    }
}

/** What the licence card says for [licence]. */
internal fun licenceSummary(licence: LicenseManager): String = when (licence) {
    LicenseManager.NotRequired -> "This build of RenleVo needs no licence key."
    LicenseManager.Licensed -> "Licensed."
    is LicenseManager.Trial -> trialDaysText(licence.daysLeft) + ". Enter a licence key at the next start to keep using RenleVo."
    LicenseManager.TrialExpired -> "The trial has finished and no licence key is held."
    is LicenseManager.KeyError -> licence.message()
}

/** Writes the log report of the channels that are on to the Downloads folder and says where. */
private fun prepareLog() {
    // A null file means no report was written, so the second notice asks the user to record
    // something first.
    val file = ServerStore.writeReport(TuiMain.VERSION)
    Notices.Popup.show(
        if (file != null) Notices.Popup("Log saved", file.absolutePath)
        else Notices.Popup("Nothing recorded yet", "Turn on a logging channel, use RenleVo for a while, then prepare the log."),
    )
}

/** A sub-page opened from a row, with "‹ Settings" back to the category. */
@Composable
private fun SettingsSubPage(model: AppState, page: SettingsTarget, onBack: () -> Unit) {
    val settings by model.settingsStore.settings.collectAsState()
    val scope = rememberCoroutineScope()
    // The client may be null. Each page gets it as it is and decides what to show without a
    // connection.
    val client = model.client
    when (page) {
        SettingsTarget.SERVER_INFORMATION -> ServerInformationScene(onBack, client)
        SettingsTarget.SERVER_ADDRESSES -> ServerAddressesPage(model, onBack)
        SettingsTarget.LIBRARY_STATISTICS -> {
            // These live inside this branch, so they reset whenever the page closes and the branch
            // leaves composition.
            var playingTime by remember { mutableStateOf<Long?>(null) }
            var calculating by remember { mutableStateOf(false) }
            var note by remember { mutableStateOf<String?>(null) }
            LibraryStatisticsScene(
                onBack, client, playingTime, calculating, note,
                onCalculate = {
                    if (client != null && !calculating) {
                        calculating = true
                        scope.launch {
                            // A failure becomes a note instead of a total; calculating is reset
                            // after either result.
                            runCatching { totalPlayingTime(client) }
                                .onSuccess { playingTime = it }
                                .onFailure { note = "Could not add up the albums: ${it.message}" }
                            calculating = false
                        }
                    }
                },
                onRefresh = { playingTime = null; note = null },
                onSongsLoaded = {},
            )
        }
        // A scan can give songs new ids: the downloads follow them once it ends.
        SettingsTarget.LIBRARY_SYNC -> LibrarySyncScene(onBack, client) { model.relinkDownloads() }
        SettingsTarget.OFFLINE_LIBRARY -> {
            val progress by model.downloads().progressFlow.collectAsState()
            val library by model.offlineLibraryState.collectAsState()
            // The page counts as busy while the offline library runs, or while a download progress
            // exists that has not finished. A null progress counts as not busy.
            val running = library.running || progress?.let { !it.isFinished } == true
            val update = { change: (DesktopSettings) -> DesktopSettings -> model.settingsStore.update(change) }
            OfflineLibraryScene(
                onBack,
                settings.offlineLibraryEnabled, { on -> update { it.copy(offlineLibraryEnabled = on) } },
                settings.offlineLibraryFrequency, { f -> update { it.copy(offlineLibraryFrequency = f) } },
                settings.offlineLibraryWifiOnly, { on -> update { it.copy(offlineLibraryWifiOnly = on) } },
                settings.offlineLibraryKeepAwake, { on -> update { it.copy(offlineLibraryKeepAwake = on) } },
                settings.offlineLibraryFloorGb, { gb -> update { it.copy(offlineLibraryFloorGb = gb) } },
                freeSpaceBytes = runCatching { Files.getFileStore(DataDirectories.ensureCreated()).usableSpace }.getOrNull(),
                busyText = progress?.currentTitle?.let { "Downloading: $it" },
                message = settings.offlineLibraryStatus,
                isBusy = running,
                onSyncNow = model::syncOfflineLibrary.takeIf { !running },
                onDownloadAll = model::downloadEverything.takeIf { !running },
                onStopDownload = model::stopDownloads.takeIf { running },
                progress = progress,
            )
        }
        // Passed as lambdas, so the counts and sizes are read when the scene asks for them.
        SettingsTarget.CACHE -> CacheSettingsScene(
            onBack,
            { model.imageLoader.getCacheCount() },
            { model.imageLoader.getCacheBytes() },
            { model.metadataCacheFootprints() },
            { model.imageLoader.clearCache() },
            { model.clearMetadataCache() },
        )
        SettingsTarget.METADATA_CORRECTIONS -> CorrectionsPage(model, onBack)
        SettingsTarget.LYRICS_PICKS -> {
            val picks by model.lyricsSelections.selections.collectAsState()
            SubScene("Lyrics Picks", onBack) {
                SubCard("Picks") {
                    lyricsSelectionsList(picks, AppTheme.colors, LyricsSelectionStore.json, null) { model.lyricsSelections.remove(it) }
                }
            }
        }
        SettingsTarget.BROWSE_SCROBBLES -> ScrobblesPage(model, onBack)
        // Three targets share one detail scene; the when picks which LibraryScanItem it shows,
        // with ARTIST_IMAGES as the remaining case.
        SettingsTarget.HEALTH_ARTIST_IMAGES, SettingsTarget.HEALTH_LYRICS, SettingsTarget.HEALTH_ALBUM_COVERS -> {
            val health by model.serverHealth.collectAsState()
            val item = when (page) {
                SettingsTarget.HEALTH_LYRICS -> LibraryScanItem.LYRICS
                SettingsTarget.HEALTH_ALBUM_COVERS -> LibraryScanItem.ALBUM_COVERS
                else -> LibraryScanItem.ARTIST_IMAGES
            }
            ServerHealthDetailScene(onBack, item, health) { url -> model.openUrl(url) }
        }
        else -> onBack()
    }
}

/**
 * The seconds of music on the server: the albums' lengths, read 500 albums a page (only albums
 * carry a length).
 */
private suspend fun totalPlayingTime(client: SubsonicClient): Long {
    // Example: with 1200 albums the loop reads offsets 0, 500 and 1000, and the last page of 200
    // ends it. With exactly 1000 albums a third, empty page ends it.
    var total = 0L
    var offset = 0
    while (true) {
        val page = client.loadAlbumList(AlbumCategory.ALPHABETICAL_BY_NAME, size = 500, offset = offset)
        // An album without a duration adds 0.
        total += page.sumOf { (it.duration ?: 0).toLong() }
        if (page.size < 500) return total
        offset += 500
    }
}

/** The server addresses of the server signed in to, saved through the hub once the server answers. */
@Composable
private fun ServerAddressesPage(model: AppState, onBack: () -> Unit) {
    val config by model.serverConfig.collectAsState()
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val homeState by model.homeAddressState.collectAsState()
    val current = config
    // Without a server configuration there is nothing to edit, so only a note is shown.
    if (current == null) {
        SubScene("Server addresses", onBack) {
            Text("Sign in to a server to see its addresses.", color = AppTheme.colors.textSecondary, style = Typography.body)
        }
        return
    }
    // The alternate URL is treated as the home address; null means none is set.
    val home = current.alternateUrl
    ServerAddressScene(
        onBack = onBack,
        primaryUrl = current.baseUrl,
        homeUrl = home.orEmpty(),
        headers = ServerAddresses.formatHeaders(current.customHeaders),
        activeUrl = model.client?.baseUrl,
        onHomeNetwork = home != null && homeState == ConnectionState.CONNECTED,
        checking = homeState == ConnectionState.CHECKING,
        onCheckAgain = { model.checkHomeAddress() },
        saving = saving,
        addressError = error,
        onSave = { primary, homeUrl, headers ->
            saving = true
            scope.launch {
                // The returned string is shown as the address error; null means the update
                // succeeded.
                error = model.updateServerAddresses(primary, homeUrl, headers)
                saving = false
            }
        },
        onAddressErrorDismiss = { error = null },
    )
}

/** Metadata corrections: the list, the search that adds one, and the editor of one. */
@Composable
private fun CorrectionsPage(model: AppState, onBack: () -> Unit) {
    val corrections by model.metadataCorrections.corrections.collectAsState()
    var editing by remember { mutableStateOf<MetadataCorrection?>(null) }
    // The song's own values while a song just picked is being corrected; null when editing a kept correction.
    var base by remember { mutableStateOf<MetadataCorrection?>(null) }
    val client = model.client
    val colors = AppTheme.colors
    Box(Modifier.fillMaxSize()) {
        SubScene("Metadata Corrections", onBack) {
            MetadataCorrectionsScene(
                connected = client != null,
                search = client?.let { api -> { query: String -> api.search(query, artistCount = 0, albumCount = 0, songCount = 20) } },
                onPickTrack = { track ->
                    val own = MetadataCorrection(track.id, track.title, track.title, track.artist, track.album, track.genre, track.year)
                    base = own
                    editing = corrections.firstOrNull { it.id == track.id }?.let { kept ->
                        own.copy(title = kept.title ?: own.title, artist = kept.artist ?: own.artist, album = kept.album ?: own.album,
                            genre = kept.genre ?: own.genre, year = kept.year ?: own.year)
                    } ?: own
                },
                corrections = corrections,
                q = colors,
                onEditCorrection = { base = null; editing = it },
                onDeleteCorrection = { model.metadataCorrections.discardCorrection(it.id) },
            )
        }
        // Drawn after the scene inside the Box, so the editor covers it.
        editing?.let { correction ->
            CorrectionEditor(correction, base, onSave = { model.metadataCorrections.submitCorrection(it); editing = null }, onDismiss = { editing = null })
        }
    }
}

/**
 * The fields of one correction. A blank field, or one left as the song has it ([base]), keeps the
 * server's value, so only the fields changed are kept.
 */
@Composable
private fun CorrectionEditor(correction: MetadataCorrection, base: MetadataCorrection?, onSave: (MetadataCorrection) -> Unit, onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    // Each field starts from the correction, with an empty string where the correction has null.
    var title by remember { mutableStateOf(correction.title.orEmpty()) }
    var artist by remember { mutableStateOf(correction.artist.orEmpty()) }
    var album by remember { mutableStateOf(correction.album.orEmpty()) }
    var genre by remember { mutableStateOf(correction.genre.orEmpty()) }
    var year by remember { mutableStateOf(correction.year?.toString().orEmpty()) }
    // Pressing the dimmed backdrop dismisses the editor. The card's empty onPress takes presses on
    // the card so they do not reach the backdrop.
    Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.5f)).onPress(onDismiss), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(420.dp).clip(RoundedCornerShape(Shapes.large)).background(colors.surface).onPress { }.padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            Text("Correct \"${correction.displayName ?: correction.id}\"", color = colors.textPrimary, style = Typography.title)
            // The five fields share one loop. Each triple pairs a label with its value and its
            // setter.
            for ((label, value, set) in listOf<Triple<String, String, (String) -> Unit>>(
                Triple("Title", title) { title = it }, Triple("Artist", artist) { artist = it },
                Triple("Album", album) { album = it }, Triple("Genre", genre) { genre = it }, Triple("Year", year) { year = it },
            )) {
                OutlinedTextField(value, set, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.small, Alignment.End)) {
                Button("Cancel", onClick = onDismiss)
                Button("Save", ButtonStyle.PRIMARY, onClick = {
                    fun kept(value: String, own: String?) = value.trim().ifBlank { null }?.takeIf { it != own }
                    onSave(
                        correction.copy(
                            title = kept(title, base?.title), artist = kept(artist, base?.artist),
                            album = kept(album, base?.album), genre = kept(genre, base?.genre),
                            year = year.trim().toIntOrNull()?.takeIf { it != base?.year },
                        ),
                    )
                })
            }
        }
    }
}

/** The scrobbles of the linked services, or this device's plays; a row plays its song. */
@Composable
private fun ScrobblesPage(model: AppState, onBack: () -> Unit) {
    val accounts by model.enrichmentAccounts.collectAsState()
    val plays by model.recordedPlayStore().plays.collectAsState()
    // Server history is fetched only when Last.fm or ListenBrainz is linked. Otherwise only this
    // device's plays are listed.
    val hasServer = accounts.lastFmLinked || accounts.listenBrainzLinked
    val scope = rememberCoroutineScope()
    var enriched by remember { mutableStateOf(emptyList<EnrichedTrack>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on hasServer, so the fetch runs again when an account is linked or unlinked.
    LaunchedEffect(hasServer) {
        if (!hasServer) return@LaunchedEffect
        loading = true
        // A failure leaves the earlier list in place and shows the exception's message.
        runCatching { model.enrichment.recentPlays() }.onSuccess { enriched = it }.onFailure { error = it.message }
        loading = false
    }
    BrowseScrobblesScene(
        onBack, compact = false, enriched = enriched, plays = plays.sortedByDescending { it.playedAtMs },
        isLoading = loading, error = error, hasServer = hasServer,
        onAction = { title, artist ->
            val api = model.client
            if (api == null) {
                message = "Couldn't reach your server to play \"$title\"."
            } else {
                scope.launch {
                    // A failed lookup sets a message and leaves the coroutine. A null track means
                    // no match in the library. A found track starts a queue of just that song.
                    val track = runCatching { model.findTrackByTitle(api, artist, title) }
                        .getOrElse { message = "Couldn't reach your server: ${it.message}"; return@launch }
                    if (track == null) message = "\"$title\" by $artist is not in your library." else model.playback.startQueue(listOf(track))
                }
            }
        },
        message = message, onDismiss = { message = null },
    )
}
