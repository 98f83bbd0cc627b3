/*
 * Runs a first-run setup wizard in the terminal: six pages of rows built from the current settings
 * and account state, keys that move a selection and fire row callbacks, and a drawing pass that
 * lays the rows into a centred, framed panel. pageItems returns a fresh list of SetupItem on every
 * call, and handleKey and draw each call it. Because of that, the selection is kept as a position
 * among the selectable rows, not as a reference to an item. Row callbacks change settings through
 * coroutines, or change local fields; some set the result field, which activate hands back to
 * handleKey's caller.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.model.AudioQuality
import app.renlevo.android.model.KaraokeMode
import app.renlevo.android.model.LyricsSecondaryLine
import app.renlevo.desktop.AppContext
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.ThemeMode
import app.renlevo.desktop.scenes.LibraryLabels
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.TextColor
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * First-run setup. It is a wizard of pages; fast users can skip everything with Esc.
 */
class TuiSetupScreen(
    private val services: AppContext,
    private val theme: TuiTheme,
    private val scope: CoroutineScope,
    private val onStatus: (String, StatusKind) -> Unit,
) {
    /**
     * Must equal the number of pages in pageTitle and pageItems, which are 0 through 4 plus the
     * else branch as page 5. nextPage finishes at pageCount - 1, and the counter and footer labels
     * also read this value.
     */
    private val pageCount = 6

    /**
     * Shown on the last page as Action rows, in this order; activating one hands its destination
     * to navigate.
     */
    private val cards =
        listOf(
            Discovery(
                "Offline and downloads",
                "Download albums and playlists, then play them anywhere: no signal, no server, and the whole " +
                    "library still in the sidebar.",
                Destination.DOWNLOADS,
            ),
            Discovery(
                "Direct Playback",
                "A bit-perfect path: the untouched file from your server, with the equalizer, ReplayGain and " +
                    "crossfade out of the way.",
                Destination.PLAYBACK_SETTINGS,
            ),
            Discovery(
                "NaviSyncRock",
                "Send music from your server to a Rockbox iPod from this app: transcoding, album art and " +
                    "playlists handled, plays sync back.",
                Destination.ROCKBOX_PAGE,
            ),
            Discovery(
                "Lyrics and karaoke",
                "Synced lyrics with word-by-word karaoke, plus on-device pronunciation under each line.",
                Destination.LYRICS_SETTINGS,
            ),
            Discovery(
                "RenleVo Mixes plugin",
                "A free plugin for your Navidrome server. With it installed, RenleVo lights up personal mix " +
                    "shelves built from your own listening.",
                Destination.MIXES_PLUGIN,
            ),
        )

    // Account linking state local to this screen.
    private var listenBrainzToken = ""
    /**
     * Set only after startLastFmAuth reports success. While it is true and no Last.fm username
     * exists, the account page shows Finish linking instead of Link Last.fm. Unlinking, a
     * successful finish or reset clears it.
     */
    private var lastFmAwaitingApproval = false

    /**
     * Ranges from 0 to pageCount - 1. Every page change also sets selectedIndex back to 0.
     */
    private var pageIndex = 0
    /**
     * Position within selectableIndices, not within the item list. handleKey and draw clamp it
     * because the list can shrink between calls: linking ListenBrainz, for instance, removes the
     * token Field and its Link action.
     */
    private var selectedIndex = 0

    /** What the screen would like the shell to do next; reset on every key. */
    private var result: ScreenResult = ScreenResult.None

    /**
     * Leaves listenBrainzToken and result untouched; only the page, the selection and the Last.fm
     * approval flag return to their start values.
     */
    fun reset() {
        pageIndex = 0
        selectedIndex = 0
        lastFmAwaitingApproval = false
    }

    /**
     * A one-off read of the store's current value. Pages reflect a change only when they are
     * rebuilt after the store has applied it.
     */
    private fun currentSettings() = services.settingsStore.settings.value

    /**
     * Returns without waiting. The transform runs in a launched coroutine, so the next pageItems
     * call may still see the old value if the store has not applied it yet.
     */
    private fun updateSettings(transform: (DesktopSettings) -> DesktopSettings) {
        scope.launch { services.settingsStore.update(transform) }
    }

    // --- Pages ----------------------------------------------------------------------------

    private fun pageTitle(): String =
        when (pageIndex) {
            0 -> "Welcome to RenleVo"
            1 -> "Scrobbling"
            2 -> "Playback"
            3 -> "Lyrics"
            4 -> "Make it yours"
            else -> "Worth knowing about"
        }

    /**
     * Rebuilt on each key and each draw, so toggles and pickers always show values taken from the
     * settings at that moment, and callbacks refer to the current page's lists.
     */
    private fun pageItems(): List<SetupItem> =
        when (pageIndex) {
            // This page has only Text and Heading rows, so nothing is selectable. Arrows do
            // nothing, and Enter or Space activates null, which returns None.
            0 ->
                listOf(
                    SetupItem.Text(
                        "Your music, from your own server, on every device. A few screens set up the " +
                            "things people most often miss; everything here also lives in Settings.",
                    ),
                    SetupItem.Heading("Connected"),
                    SetupItem.Text(services.serverConfig.value?.baseUrl ?: ""),
                )

            1 -> accountItems()

            2 -> {
                val settings = currentSettings()
                // indexOf gives -1 for a value missing from the list; coerceAtLeast(0) turns that
                // into the first option, so the picker never indexes out of range.
                listOf(
                    SetupItem.Picker(
                        title = "Wi-Fi quality",
                        subtitle = "Maximum bitrate the server is asked to send.",
                        options = AudioQuality.entries.map { it.label },
                        selected = AudioQuality.entries.indexOf(settings.quality.unmetered).coerceAtLeast(0),
                        onSelect = { selectBitrate(it) },
                    ),
                    SetupItem.Toggle(
                        title = "Direct Playback",
                        checked = settings.playback.directPlayback,
                        onToggle = { setDirectPlayback(it) },
                    ),
                    SetupItem.Text(
                        "Direct Playback asks your server for the untouched file and turns off the " +
                            "equalizer, ReplayGain and crossfade. It is here for wired DACs and good " +
                            "speakers, where those are exactly the things you do not want.",
                    ),
                )
            }

            3 -> {
                val settings = currentSettings()
                // Only two secondary-line styles are offered. A stored value outside this list
                // shows as the first option, while the hint below still describes the stored
                // value.
                val styles = listOf(LyricsSecondaryLine.OFF, LyricsSecondaryLine.ROMANIZATION)
                listOf(
                    SetupItem.Picker(
                        title = "Active-line style",
                        subtitle = null,
                        options = KaraokeMode.entries.map { it.label },
                        selected = KaraokeMode.entries.indexOf(settings.karaoke).coerceAtLeast(0),
                        onSelect = { selectLyricsStyle(it) },
                    ),
                    SetupItem.Picker(
                        title = "Second line",
                        subtitle = null,
                        options = styles.map { LibraryLabels.label(it) },
                        selected = styles.indexOf(settings.lyricsSecondaryLine).coerceAtLeast(0),
                        onSelect = { selectPronunciation(styles, it) },
                    ),
                    SetupItem.Text(LibraryLabels.hint(settings.lyricsSecondaryLine)),
                )
            }

            4 -> {
                val settings = currentSettings()
                // Order must line up with the "System", "Light", "Dark" labels, because
                // selectTheme looks up the picker index in this list.
                val themes = listOf(ThemeMode.SYSTEM, ThemeMode.LIGHT, ThemeMode.DARK)
                listOf(
                    SetupItem.Picker(
                        title = "Appearance",
                        subtitle = null,
                        options = listOf("System", "Light", "Dark"),
                        selected = themes.indexOf(settings.appearance).coerceAtLeast(0),
                        onSelect = { selectTheme(themes, it) },
                    ),
                    SetupItem.Toggle(
                        title = "Show whole covers (no crop)",
                        checked = settings.artworkFit,
                        onToggle = { setWholeCovers(it) },
                    ),
                    SetupItem.Text("The accent colour picker, with any hex you like, lives in Settings, Appearance."),
                )
            }

            else ->
                cards.map { card ->
                    SetupItem.Action(card.title, card.detail) { openDiscovery(card) }
                }
        }

    /**
     * The Last.fm and ListenBrainz accounts. Both are optional: not linking
     * anything is a perfectly good way through.
     */
    private fun accountItems(): List<SetupItem> {
        // Both sections depend on whether a username is present. With neither account linked and
        // no approval pending, the selectable rows are: Link Last.fm, the Last.fm sync toggle, the
        // token Field, Link ListenBrainz and the ListenBrainz sync toggle, which makes five.
        val settings = currentSettings()
        val accounts = services.enrichmentAccounts.value
        val items = mutableListOf<SetupItem>()
        items.add(
            SetupItem.Text(
                "Link Last.fm or ListenBrainz and every play, on any device, counts. You can link one, " +
                    "both, or neither.",
            ),
        )

        items.add(SetupItem.Heading("Last.fm"))
        accounts.lastFmUsername?.let { username ->
            items.add(SetupItem.Text("Linked as $username", quiet = false))
            items.add(SetupItem.Action("Unlink") { unlinkLastFm() })
        }
        // The approval branch applies only while unlinked, so a username that appears during a
        // pending approval hides Finish linking even if the flag is still set.
        if (accounts.lastFmUsername == null && lastFmAwaitingApproval) {
            items.add(SetupItem.Text("Approve RenleVo in the browser, then choose Finish linking.", quiet = false))
            // The pending message is optional and sits under the instruction only when the service
            // has one.
            services.lastFmPendingMessage.value?.let { items.add(SetupItem.Text(it)) }
            items.add(SetupItem.Action("Finish linking") { finishLastFmLink() })
        } else if (accounts.lastFmUsername == null) {
            items.add(SetupItem.Action("Link Last.fm") { startLastFmLink() })
        }
        items.add(
            SetupItem.Toggle(
                title = "Sync favorites with Last.fm",
                checked = settings.syncFavoritesWithLastFm,
                onToggle = { setLastFmSync(it) },
            ),
        )

        items.add(SetupItem.Heading("ListenBrainz"))
        accounts.listenBrainzUsername?.let { username ->
            items.add(SetupItem.Text("Linked as $username", quiet = false))
            items.add(SetupItem.Action("Unlink") { unlinkListenBrainz() })
        }
        // The token Field writes each edit into listenBrainzToken, so the next rebuild shows the
        // new value.
        if (accounts.listenBrainzUsername == null) {
            items.add(
                SetupItem.Field(
                    label = "User token",
                    placeholder = "From listenbrainz.org, Settings",
                    value = listenBrainzToken,
                    onChange = { listenBrainzToken = it },
                ),
            )
            items.add(SetupItem.Action("Link ListenBrainz") { linkListenBrainz() })
        }
        items.add(
            SetupItem.Toggle(
                title = "Sync favorites with ListenBrainz",
                checked = settings.syncFavoritesWithListenBrainz,
                onToggle = { setListenBrainzSync(it) },
            ),
        )
        items.add(SetupItem.Text("ListenBrainz lives right next to Last.fm in Settings, with the same one-tap link."))
        return items
    }

    // --- Navigation -----------------------------------------------------------------------

    private fun navigate(destination: Destination) {
        // Every destination assigns result. Only DOWNLOADS asks the shell for another screen. The
        // playback and lyrics cards jump inside the wizard instead, and the two link cards try to
        // open a browser. activate returns this value right after the card's action runs.
        result =
            when (destination) {
                Destination.DOWNLOADS -> ScreenResult.Open(ScreenId.DOWNLOADS)
                Destination.PLAYBACK_SETTINGS -> {
                    // Playback and Lyrics land on their own page of setup.
                    pageIndex = 2
                    // Resetting the selection matters because the Playback page has different
                    // selectable rows than the card page.
                    selectedIndex = 0
                    ScreenResult.None
                }
                Destination.LYRICS_SETTINGS -> {
                    pageIndex = 3
                    selectedIndex = 0
                    ScreenResult.None
                }
                // Rockbox and the plugin open their home page.
                Destination.ROCKBOX_PAGE -> {
                    openUrl("https://player-site.example/rockbox")
                    ScreenResult.None
                }
                Destination.MIXES_PLUGIN -> {
                    openUrl("https://player-site.example/mixes-plugin")
                    ScreenResult.None
                }
            }
    }

    private fun openUrl(url: String) {
        // A false return means the URL could not be opened here, so the address is shown as a
        // status message for the user to open elsewhere.
        if (!services.openUrl(url)) {
            onStatus("Open on any device: $url", StatusKind.ORDINARY)
        }
    }

    // --- Keys -----------------------------------------------------------------------------

    /** Rows you can land on. Text and headings are skipped on purpose. */
    private fun selectableIndices(items: List<SetupItem>): List<Int> = items.indices.filter { items[it] !is SetupItem.Text && items[it] !is SetupItem.Heading }

    /**
     * Runs once per key. It returns the result the shell should act on, and None leaves the wizard
     * where it is.
     */
    fun handleKey(key: KeyStroke): ScreenResult {
        // Clears any result left by an earlier Action, so only this key's action can return Open.
        result = ScreenResult.None

        if (key.keyType == KeyType.EOF) return ScreenResult.Quit
        // Quit checks come first, so EOF and Ctrl+C end the program even while a text field has
        // focus.
        if (key.character != null && key.isCtrlDown && (key.character == 'c' || key.character == 'C')) {
            return ScreenResult.Quit
        }

        val items = pageItems()
        val selectable = selectableIndices(items)
        // Brings a stale selection back into range. With three selectable rows and selectedIndex
        // 4, it becomes 2; with none, it becomes 0.
        selectedIndex = if (selectable.isEmpty()) 0 else selectedIndex.coerceIn(0, selectable.size - 1)
        // Null when the page has no selectable rows; adjustValue and activate then do nothing.
        val current = selectable.getOrNull(selectedIndex)?.let { items[it] }

        when (key.keyType) {
            // Esc skips the whole setup.
            KeyType.Escape -> return ScreenResult.Finished

            // PgDn moves to the next page (the last one finishes), PgUp back.
            KeyType.PageDown -> return nextPage()
            // Returns Unit and falls through to the final None; on the first page it does nothing.
            KeyType.PageUp -> previousPage()

            KeyType.Tab, KeyType.ArrowDown ->
                if (selectable.isNotEmpty()) {
                    // Wraps around: with five rows, moving down from index 4 lands on 0.
                    selectedIndex = (selectedIndex + 1) % selectable.size
                }

            KeyType.ReverseTab, KeyType.ArrowUp ->
                if (selectable.isNotEmpty()) {
                    // Adding size before the subtraction keeps the value non-negative: from 0 with
                    // five rows, (0 + 5 - 1) % 5 is 4.
                    selectedIndex = (selectedIndex + selectable.size - 1) % selectable.size
                }

            KeyType.ArrowRight -> adjustValue(current, 1)
            KeyType.ArrowLeft -> adjustValue(current, -1)

            // Edits only a focused Field; dropLast on an empty value leaves it empty.
            KeyType.Backspace -> if (current is SetupItem.Field) current.onChange(current.value.dropLast(1))

            KeyType.Enter -> return activate(current)

            KeyType.Character -> {
                val char = key.character
                if (char != null) {
                    // A focused Field takes every plain character, so typing n or b there adds
                    // text instead of changing page. Characters typed with Ctrl held are ignored.
                    if (current is SetupItem.Field && !key.isCtrlDown) {
                        current.onChange(current.value + char)
                    } else if (!key.isCtrlDown) {
                        when {
                            // Space activates the current row, just like Enter.
                            char == ' ' -> return activate(current)
                            char == 'n' || char == 'N' -> return nextPage()
                            char == 'b' || char == 'B' -> previousPage()
                        }
                    }
                }
            }

            else -> Unit
        }

        return ScreenResult.None
    }

    private fun adjustValue(
        item: SetupItem?,
        delta: Int,
    ) {
        // For a Picker it steps the option index with wraparound: with three options at 0 and
        // delta -1, (0 - 1 + 3) % 3 is 2. For a Toggle, Right always turns it on and Left always
        // turns it off; they do not flip it.
        when (item) {
            is SetupItem.Picker -> {
                val next = (item.selected + delta + item.options.size) % item.options.size
                item.onSelect(next)
            }

            is SetupItem.Toggle -> item.onToggle(delta > 0)

            else -> Unit
        }
    }

    /**
     * Picker rows step forward one option and Toggle rows flip. Action rows run their callback.
     * Field rows move focus to the next selectable row, wrapping after the last one.
     */
    private fun activate(item: SetupItem?): ScreenResult {
        when (item) {
            is SetupItem.Picker -> adjustValue(item, 1)
            // Space or Enter toggles.
            is SetupItem.Toggle -> item.onToggle(!item.checked)
            is SetupItem.Action -> {
                item.run()
                // Returns whatever the action left in result, which is how a Downloads card
                // becomes Open from handleKey.
                return result
            }
            is SetupItem.Field -> {
                // Enter moves to the next field, like a form should.
                val selectable = selectableIndices(pageItems())
                // Builds the page again to count the selectable rows, since the Field's onChange
                // may have changed the list.
                if (selectable.isNotEmpty()) selectedIndex = (selectedIndex + 1) % selectable.size
            }
            else -> Unit
        }
        return ScreenResult.None
    }

    private fun nextPage(): ScreenResult {
        // On the last page, PgDn or n returns Finished instead of moving past the end.
        if (pageIndex >= pageCount - 1) return ScreenResult.Finished
        pageIndex++
        selectedIndex = 0
        return ScreenResult.None
    }

    private fun previousPage() {
        if (pageIndex > 0) {
            pageIndex--
            selectedIndex = 0
        }
    }

    private fun openDiscovery(card: Discovery) = navigate(card.destination)

    /**
     * The index refers to AudioQuality.entries, which also supplies the picker labels in the same
     * order.
     */
    private fun selectBitrate(index: Int) =
        updateSettings {
            it.copy(
                quality = it.quality.copy(unmetered = AudioQuality.entries[index]),
            )
        }

    /**
     * Same scheme as the bitrate picker: the index refers to KaraokeMode.entries, which supply the
     * labels in order.
     */
    private fun selectLyricsStyle(index: Int) = updateSettings { it.copy(karaoke = KaraokeMode.entries[index]) }

    /**
     * The index refers to the two-entry styles list from pageItems, not to every
     * LyricsSecondaryLine value.
     */
    private fun selectPronunciation(
        styles: List<LyricsSecondaryLine>,
        index: Int,
    ) = updateSettings { it.copy(lyricsSecondaryLine = styles[index]) }

    private fun selectTheme(
        themes: List<ThemeMode>,
        index: Int,
    ) = updateSettings { it.copy(appearance = themes[index]) }

    private fun setDirectPlayback(value: Boolean) =
        updateSettings {
            it.copy(playback = it.playback.copy(directPlayback = value))
        }

    private fun setWholeCovers(value: Boolean) = updateSettings { it.copy(artworkFit = value) }

    private fun setLastFmSync(value: Boolean) =
        updateSettings {
            it.copy(syncFavoritesWithLastFm = value)
        }

    private fun setListenBrainzSync(value: Boolean) =
        updateSettings {
            it.copy(
                syncFavoritesWithListenBrainz = value,
            )
        }

    // --- Account linking ------------------------------------------------------------------

    private fun unlinkLastFm() {
        // Clearing the flag makes the section offer Link Last.fm again once the username is gone.
        services.disconnectLastFm()
        lastFmAwaitingApproval = false
    }

    private fun startLastFmLink() {
        // Runs asynchronously. The page switches to the approval step only on a later rebuild
        // after startLastFmAuth returns true; a false result shows a TROUBLE status and changes
        // nothing.
        scope.launch {
            val started = services.startLastFmAuth()
            if (started) {
                lastFmAwaitingApproval = true
            } else {
                onStatus("Last.fm did not answer. Try again in a moment.", StatusKind.TROUBLE)
            }
        }
    }

    private fun finishLastFmLink() {
        scope.launch {
            val found = services.finishLastFmAuth()
            // Compared with true, so both false and null take the not-approved branch and keep the
            // approval step on screen.
            if (found == true) {
                lastFmAwaitingApproval = false
                onStatus("Last.fm linked", StatusKind.ORDINARY)
            } else {
                onStatus("Last.fm has not approved it yet. Approve in the browser, then try again.", StatusKind.TROUBLE)
            }
        }
    }

    private fun unlinkListenBrainz() = services.disconnectListenBrainz()

    private fun linkListenBrainz() {
        // Taken before launching, so keys typed while the request runs do not change the token
        // that is sent. The field is cleared only when connectListenBrainz returns no error.
        val token = listenBrainzToken
        scope.launch {
            val error = services.connectListenBrainz(token)
            if (error == null) {
                listenBrainzToken = ""
                onStatus("ListenBrainz linked", StatusKind.ORDINARY)
            } else {
                // A non-null return is an error text, shown as is.
                onStatus(error, StatusKind.TROUBLE)
            }
        }
    }

    // --- Drawing --------------------------------------------------------------------------

    fun draw(screen: Screen): TerminalPosition? {
        val palette = theme.palette()
        val chrome = if (palette.accented) palette.background else theme.plainText()
        // Capped at 64 columns; innerWidth removes two more for wrapping text, which is also how
        // rowHeight measures.
        val panelWidth = minOf(TextLayout.panelWidth(screen.width), 64)
        val innerWidth = panelWidth - 2

        val items = pageItems()
        val selectable = selectableIndices(items)
        // An item index, unlike selectedIndex. With no selectable rows the clamp range becomes
        // 0..0, getOrNull returns null, and no row is drawn as selected.
        val selectedRow = selectable.getOrNull(selectedIndex.coerceIn(0, (selectable.size - 1).coerceAtLeast(0)))

        // Height of every item, used for scrolling.
        val heights = items.map { rowHeight(it, innerWidth) }
        // One blank row between items: heights 3, 1 and 1 give 5 + 2 = 7.
        val contentHeight = heights.sum() + (items.size - 1).coerceAtLeast(0)
        // Fixed chrome around the items: frame, title, step line, blanks and the button row.
        val panelHeight = minOf(contentHeight + 7, screen.height - 2)
        // Adds the two frame columns and one padding column on each side.
        val outerWidth = panelWidth + 4

        // Centres the panel: a 100-column screen and a 68-column panel give x = 16.
        val panelX = maxOf((screen.width - outerWidth) / 2, 0)
        // The extra 2 leaves room for the hint line drawn under the panel.
        val panelY = maxOf((screen.height - panelHeight - 2) / 2, 0)
        if (palette.accented) screen.clearRect(panelX, panelY, outerWidth, panelHeight, chrome)
        drawFrame(screen, panelX, panelY, outerWidth, panelHeight, palette, chrome)

        val innerX = panelX + 2
        val top = panelY + 1
        screen.drawText(innerX, top, "Set up RenleVo", palette.title, chrome, bold = true)
        val counter = "${pageIndex + 1} / $pageCount"
        screen.putText(top, counter, panelX + outerWidth - 2, palette.muted, chrome)

        // The page title is fitted to the panel width and then centred by its measured width.
        val step = screen.fitText(pageTitle(), panelWidth)
        screen.drawText(innerX + (panelWidth - screen.textWidth(step)) / 2, top + 1, step, palette.highlight, chrome, bold = true)

        // Items start after the title row, the page-title row and one blank row.
        val contentTop = top + 3
        // Removes the same 7 rows that panelHeight added for chrome, so visibleHeight equals
        // contentHeight when nothing is capped.
        val visibleHeight = panelHeight - 7
        val maxScroll = maxOf(contentHeight - visibleHeight, 0)

        // Walks the items with the same heights and gaps used for drawing to find the selected
        // item's first row in content coordinates.
        var targetTop = 0
        run {
            var row = 0
            for ((index, _) in items.withIndex()) {
                if (selectedRow != null && index == selectedRow) targetTop = row
                row += heights[index] + 1
            }
        }
        // Scrolls only when the selected item's bottom falls outside the view, and then just far
        // enough that the whole item fits. With visibleHeight 10, targetTop 12 and a two-row Field,
        // scroll is 4 and the row lands at 8.
        val targetHeight = selectedRow?.let { heights[it] } ?: 1
        val scroll = if (targetTop + targetHeight > visibleHeight) targetTop + targetHeight - visibleHeight else 0
        // Keeps the view from scrolling past the end of the content.
        val scrollOffset = scroll.coerceIn(0, maxScroll)

        var dialogCursor: TerminalPosition? = null
        // Content row 0 sits at scrollOffset. Items that would cross the top or bottom edge are
        // skipped whole, never cut.
        var y = -scrollOffset
        for ((index, item) in items.withIndex()) {
            val h = heights[index]
            if (y >= 0 && y + h <= visibleHeight) {
                val cursor =
                    drawItem(
                        screen,
                        item,
                        innerX + 1,
                        contentTop + y,
                        panelWidth - 2,
                        selected = selectedRow != null && index == selectedRow,
                        palette,
                        chrome,
                    )
                // Only a selected Field returns a caret; draw passes the last one found back to
                // its caller.
                if (cursor != null) dialogCursor = cursor
            }
            y += h + 1
        }

        // Footer: step navigation, then the key hints underneath it.
        val buttonY = panelY + panelHeight - 2
        if (pageIndex > 0) {
            screen.drawText(innerX + 1, buttonY, " Back ", palette.muted, chrome)
        }
        val next = if (pageIndex == pageCount - 1) " Done " else " Continue "
        // Right-aligned: the button's last character sits three columns left of the panel's right
        // edge.
        screen.drawText(
            panelX + outerWidth - 3 - next.length,
            buttonY,
            next,
            if (palette.accented) palette.buttonText else theme.buttonBackground(),
            if (palette.accented) palette.highlight else chrome,
            bold = true,
            underline = !palette.accented,
        )

        // The PgDn label follows the footer button: done on the last page, continue before it.
        val hints =
            mutableListOf(
                "Tab" to "next",
                "\u2190\u2192" to "change",
                "Enter" to "select",
                "PgDn" to if (pageIndex == pageCount - 1) "done" else "continue",
            )
        if (pageIndex > 0) hints.add("PgUp" to "back")
        hints.add("Esc" to "skip")
        // Clamped so the hint line stays on screen when the panel fills nearly the whole height.
        drawHints(screen, minOf(panelY + panelHeight + 1, screen.height - 1), hints, palette, chrome)

        return dialogCursor
    }

    /**
     * Must match the rows drawItem actually uses, or scrolling and the gaps drift. An Action's
     * detail wraps at width - 2 here for the same reason drawItem indents it by 2.
     */
    private fun rowHeight(
        item: SetupItem,
        width: Int,
    ): Int =
        when (item) {
            is SetupItem.Heading -> 1
            is SetupItem.Text -> wrapText(item.text, width).size
            is SetupItem.Picker -> if (item.subtitle == null) 1 else 2
            is SetupItem.Toggle -> 1
            is SetupItem.Action -> if (item.detail == null) 1 else 1 + wrapText(item.detail, width - 2).size
            is SetupItem.Field -> 2
        }

    /** Returns a caret position when the item is the selected text field. */
    private fun drawItem(
        screen: Screen,
        item: SetupItem,
        x: Int,
        y: Int,
        width: Int,
        selected: Boolean,
        palette: TuiTheme.Palette,
        chrome: TextColor,
    ): TerminalPosition? {
        // Colours for a selected row. Accented palettes fill the row, and plain ones rely on the
        // underline set below instead.
        val background = if (palette.accented) palette.highlight else chrome
        val ink = if (palette.accented) palette.buttonText else theme.buttonBackground()
        val underline = selected && !palette.accented

        when (item) {
            is SetupItem.Heading ->
                screen.drawText(x, y, item.text.uppercase(), palette.muted, chrome, bold = true)

            is SetupItem.Text -> {
                val lines = wrapText(item.text, width)
                for ((i, line) in lines.withIndex()) {
                    screen.drawText(x, y + i, line, if (item.quiet) palette.muted else palette.title, chrome)
                }
            }

            is SetupItem.Picker -> {
                if (selected && palette.accented) {
                    screen.clearRect(x, y, width, 1, background)
                }
                // Wraps the current option in arrows: for the option Dark it gives ‹ Dark ›, eight
                // characters, and the title gets the remaining width minus three.
                val value = (if (theme.ascii) "<" else "‹") + " " + item.options[item.selected] + " " + (if (theme.ascii) ">" else "›")
                screen.drawText(
                    x + 1,
                    y,
                    screen.fitText(item.title, width - value.length - 3),
                    if (selected) ink else palette.title,
                    if (selected) background else chrome,
                    bold = selected,
                    underline = underline,
                )
                screen.putText(
                    y,
                    value,
                    x + width - 1,
                    if (selected) ink else palette.highlight,
                    if (selected) background else chrome,
                    selected,
                    underline,
                )
                item.subtitle?.let { screen.drawText(x + 1, y + 1, screen.fitText(it, width - 2), palette.muted, chrome) }
            }

            is SetupItem.Toggle -> {
                if (selected && palette.accented) {
                    screen.clearRect(x, y, width, 1, background)
                }
                val state =
                    if (theme.ascii) {
                        // The padded "[x] On " and "[ ] Off" are both seven characters, and the
                        // Unicode pair are both five, so the title's room stays the same when the
                        // state flips.
                        if (item.checked) "[x] On " else "[ ] Off"
                    } else {
                        if (item.checked) "◉ On " else "○ Off"
                    }
                screen.drawText(
                    x + 1,
                    y,
                    screen.fitText(item.title, width - state.length - 3),
                    if (selected) ink else palette.title,
                    if (selected) background else chrome,
                    bold = selected,
                    underline = underline,
                )
                screen.putText(
                    y,
                    state,
                    x + width - 1,
                    if (selected) ink else if (item.checked) palette.on else palette.muted,
                    if (selected) background else chrome,
                    selected,
                    underline,
                )
            }

            is SetupItem.Action -> {
                // The padding spaces make the filled background of a selected button wider than
                // the text.
                val label = " ${item.label} "
                if (selected) {
                    screen.drawText(x, y, label, ink, background, bold = true, underline = underline)
                } else {
                    screen.drawText(x, y, label, palette.highlight, chrome, bold = true)
                }
                item.detail?.let {
                    for ((i, line) in wrapText(it, width - 2).withIndex()) {
                        screen.drawText(x + 2, y + 1 + i, line, palette.muted, chrome)
                    }
                }
            }

            is SetupItem.Field -> {
                screen.drawText(x, y, item.label, palette.muted, chrome)
                // In accented palettes the input line is filled with this colour, showing the
                // selection colour when focused and the frame colour otherwise.
                val border = if (selected) background else palette.frame
                if (palette.accented) screen.clearRect(x, y + 1, width, 1, border)
                if (item.value.isEmpty()) {
                    screen.drawText(
                        x + 1,
                        y + 1,
                        screen.fitText(item.placeholder, width - 2),
                        if (selected) ink else palette.muted,
                        if (palette.accented) border else chrome,
                        underline = underline,
                    )
                } else {
                    // Overlong values show their tail, so the end being typed stays visible.
                    val shown = if (screen.textWidth(item.value) > width - 2) item.value.takeLast(width - 2) else item.value
                    screen.drawText(
                        x + 1,
                        y + 1,
                        shown,
                        if (selected) ink else palette.title,
                        if (palette.accented) border else chrome,
                        bold = selected,
                        underline = underline,
                    )
                }
                if (selected) {
                    val caret = if (screen.textWidth(item.value) > width - 2) item.value.takeLast(width - 2) else item.value
                    // Places the caret right after the visible text, but never past the last
                    // column: with x 10, width 60 and a 70-character value, it lands at column 69.
                    return TerminalPosition(minOf(x + 1 + screen.textWidth(caret), x + width - 1), y + 1)
                }
            }
        }
        return null
    }

    private fun drawFrame(
        screen: Screen,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        palette: TuiTheme.Palette,
        chrome: TextColor,
    ) {
        // The same glyph set draws all four corners and both edges.
        val g = theme.glyphs(false)
        val color = palette.highlight
        screen.drawText(x, y, g.topLeft.toString(), color, chrome)
        screen.drawText(x + 1, y, g.horizontal.toString().repeat(width - 2), color, chrome)
        screen.drawText(x + width - 1, y, g.topRight.toString(), color, chrome)
        // Side bars fill only the rows between the top and bottom borders.
        for (row in 1 until height - 1) {
            screen.drawText(x, y + row, g.vertical.toString(), color, chrome)
            screen.drawText(x + width - 1, y + row, g.vertical.toString(), color, chrome)
        }
        screen.drawText(x, y + height - 1, g.bottomLeft.toString(), color, chrome)
        screen.drawText(x + 1, y + height - 1, g.horizontal.toString().repeat(width - 2), color, chrome)
        screen.drawText(x + width - 1, y + height - 1, g.bottomRight.toString(), color, chrome)
    }

    private fun drawHints(
        screen: Screen,
        row: Int,
        hints: List<Pair<String, String>>,
        palette: TuiTheme.Palette,
        chrome: TextColor,
    ) {
        var total = 0
        // Each hint takes the padded key (its width plus 2) and then a space and the label; three
        // columns separate hints. Tab with next takes 3 + 2 + 1 + 4 = 10.
        for ((key, label) in hints) total += screen.textWidth(key) + 2 + 1 + label.length
        total += (hints.size - 1) * 3

        // Centres the whole row, starting at column 0 when it is wider than the screen.
        var x = maxOf((screen.width - total) / 2, 0)
        for ((key, label) in hints) {
            if (palette.accented) {
                screen.drawText(x, row, " $key ", palette.background, palette.title, bold = true)
            } else {
                screen.drawText(x, row, " $key ", bold = true, underline = true)
            }
            x += screen.textWidth(key) + 2
            screen.drawText(x, row, " $label", palette.muted, chrome)
            // Advances past the label and the three-column gap, as the total above assumes.
            x += 1 + label.length + 3
        }
    }

    // --- Types ----------------------------------------------------------------------------

    /** Where a discovery card points. */
    private enum class Destination { DOWNLOADS, PLAYBACK_SETTINGS, LYRICS_SETTINGS, ROCKBOX_PAGE, MIXES_PLUGIN }

    /**
     * The title and detail become an Action row's label and detail on the last page.
     */
    private data class Discovery(
        val title: String,
        val detail: String,
        val destination: Destination,
    )

    /**
     * Rows are value objects rebuilt on every pageItems call. Their callbacks close over this
     * screen's state, so a change shows only in the next rebuilt list.
     */
    sealed interface SetupItem {
        data class Heading(val text: String) : SetupItem

        /** Plain prose. Quiet gives a muted colour. */
        data class Text(
            val text: String,
            val quiet: Boolean = true,
        ) : SetupItem

        /** A labelled value you step through with Left and Right. */
        data class Picker(
            val title: String,
            val subtitle: String?,
            val options: List<String>,
            val selected: Int,
            val onSelect: (Int) -> Unit,
        ) : SetupItem

        /**
         * checked comes from the settings at build time; Space and Enter pass its opposite to
         * onToggle.
         */
        data class Toggle(
            val title: String,
            val checked: Boolean,
            val onToggle: (Boolean) -> Unit,
        ) : SetupItem

        /** A button that runs something when activated. */
        data class Action(
            val label: String,
            val detail: String? = null,
            val run: () -> Unit,
        ) : SetupItem

        /** A one-line text field. */
        data class Field(
            val label: String,
            val placeholder: String,
            val value: String,
            val onChange: (String) -> Unit,
        ) : SetupItem
    }

    /**
     * What the shell should do after a key. [None] keeps setup running.
     */
    sealed interface ScreenResult {
        data object None : ScreenResult

        /**
         * Returned for Esc and when moving on from the last page.
         */
        data object Finished : ScreenResult

        /**
         * Returned for EOF and for Ctrl+C.
         */
        data object Quit : ScreenResult

        /**
         * Produced by the Downloads card through navigate and activate.
         */
        data class Open(val screen: ScreenId) : ScreenResult
    }
}
