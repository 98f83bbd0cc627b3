/*
 * Tests the sidebar and shortcut helpers as plain functions: which rows may be hidden and which
 * view takes over, how Library rows reorder, how key chords reach callbacks, how the palette
 * filters, how drop payloads parse and how the picker labels a choice. The last test composes
 * AppSidebar over a real AppState on its own scope and clicks through it, so the player and scope
 * are torn down in a finally block.
 */
package app.renlevo.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import app.renlevo.android.model.LibraryState
import app.renlevo.android.model.MusicFolder
import app.renlevo.android.model.settings.SettingCategory
import app.renlevo.desktop.scenes.CommandFilter
import app.renlevo.desktop.scenes.CommandValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class SidebarTest {
    /**
     * Every Library-section item in enum order, so the all-but-Songs list below covers each
     * Library row.
     */
    private val library = SidebarItem.entries.filter { it.section == SidebarSection.LIBRARY }

    @Test
    fun hidingKeepsThePinnedRowsAndTheLastLibraryRow() {
        assertFalse(NavItemResolver.canHide(SidebarItem.HOME, emptyList(), emptyList()))
        val allButSongs = library.filter { it != SidebarItem.SONGS }.map { it.name }
        // Hiding Songs on top of every other Library row would leave the section empty, so it is
        // refused; with nothing hidden the same row may go.
        assertFalse(NavItemResolver.canHide(SidebarItem.SONGS, emptyList(), allButSongs))
        assertTrue(NavItemResolver.canHide(SidebarItem.SONGS, emptyList(), emptyList()))
        // A hidden destination gives way to the first Library row still shown.
        assertEquals(
            SidebarItem.ALBUMS,
            NavItemResolver.resolveOrderedView(SidebarItem.ARTISTS, emptyList(), listOf("ARTISTS"), showListeningStats = true, showComposers = true),
        )
    }

    @Test
    fun reorderMovesAmongTheLibraryRowsShown() {
        // The two trailing numbers are the from and to positions among the rows shown; moving the
        // first row to index 2 yields Albums, Songs, Artists, so the default order opens with
        // Artists, Albums, Songs.
        val order = NavItemResolver.reorderDisplayedItems(emptyList(), emptyList(), 0, 2)
        assertEquals(listOf("ALBUMS", "SONGS", "ARTISTS"), NavItemResolver.libraryItems(order).take(3).map { it.name })
        // With Composers left out by its flag, index 4 is Folders as the sidebar drew it.
        val withoutComposers = NavItemResolver.reorderDisplayedItems(emptyList(), emptyList(), 4, 0, showComposers = false)
        assertEquals(SidebarItem.FOLDERS, NavItemResolver.libraryItems(withoutComposers).first())
        // Rows opened from their own sidebar row stay out of the navigation rows.
        assertFalse(SidebarItem.LIBRARY_DOCTOR in NavItemResolver.libraryItems(emptyList()))
    }

    @Test
    fun eachChordDoesItsAction() {
        val done = mutableListOf<Any>()
        val callbacks = ShortcutCallbacks(
            onPlayPause = { done += "play" },
            onNext = { done += "next" },
            onPrevious = { done += "previous" },
            onToggleShuffle = { done += "shuffle" },
            onCycleRepeat = { done += "repeat" },
            onNavigate = { done += it },
            onToggleFullscreen = { done += "fullscreen" },
            onRate = { done += "rate $it" },
            onZoomIn = { done += "zoom in" },
        )
        // The defaults describe a key press with only Ctrl held; the Boolean handleShortcut
        // returns says whether the chord was consumed.
        fun press(key: Key, ctrl: Boolean = true, shift: Boolean = false, alt: Boolean = false, down: Boolean = true) =
            handleShortcut(down, key, ctrl, shift, alt, callbacks)

        assertTrue(press(Key.P))
        assertTrue(press(Key.Three))
        // Alt turns the Ctrl+3 chord from navigation into a rating of 3.
        assertTrue(press(Key.Three, alt = true))
        assertTrue(press(Key.Comma))
        assertTrue(press(Key.Plus, shift = true))
        assertTrue(press(Key.F11, ctrl = false))
        assertTrue(press(Key.S, shift = true))
        assertFalse(press(Key.P, down = false))
        // A chord without its action is left to the focused view.
        assertFalse(press(Key.L))
        assertFalse(press(Key.K))
        // Each consumed press appended one entry, in press order: P play, 3 Albums, Alt+3 rate 3,
        // Comma Settings, Shift+Plus zoom in, F11 fullscreen, Shift+S shuffle; the release and the
        // two unhandled chords added nothing.
        assertEquals<List<Any>>(
            listOf("play", SidebarItem.ALBUMS, "rate 3", SidebarItem.SETTINGS, "zoom in", "fullscreen", "shuffle"),
            done,
        )
    }

    @Test
    fun thePaletteFiltersAndShowsEachCommandsChord() {
        var ran = false
        val callbacks = ShortcutCallbacks({ ran = true }, {}, {}, {}, {}, {})
        val commands = paletteCommands(callbacks, listOf(SidebarItem.ALBUMS, SidebarItem.PLAYLISTS))
        assertEquals("Ctrl+3", commands.first { it.label() == "Albums" }.shortcut())
        assertNull(commands.firstOrNull { it.label() == "Quit" })
        // Matching ignores case and needs no adjacency between query words, since "PLAY pause"
        // finds only "Play or pause".
        assertEquals(listOf("Play or pause"), CommandFilter.filter(commands, "PLAY pause").map { it.label() })
        assertEquals(listOf("Playlists", "Play or pause"), CommandFilter.filter(commands, "pla").map { it.label() }.take(2))
        (CommandFilter.filter(commands, "play or").single().value() as CommandValue.Run).action()
        assertTrue(ran)
    }

    @Test
    fun payloadLinesAreParsedByKind() {
        // With a track line and two album lines the album kind wins, the first album id is taken
        // and the spaces around its line are trimmed.
        assertEquals(Target.Album("7"), parseDropPayload("nb.track:1\n nb.album:7 \nnb.album:8"))
        assertEquals(Target.Tracks(listOf("1", "2")), parseDropPayload(joinPrefixedLines("nb.track:", listOf("1", "2"))))
        assertNull(parseDropPayload("hello\nnb.track:"))
        val got = mutableListOf<String>()
        // Only lines with the requested prefix and a non-empty id reach the callback, so just 42
        // is delivered and true is returned.
        assertTrue(handleDroppedText("nb.track:42\nfoo\nnb.track:\nnb.album:3", "nb.track:") { got += it })
        assertEquals(listOf("42"), got)
        assertFalse(handleDroppedText("nb.album:3", "nb.track:") { got += it })
    }

    @Test
    fun aDropIsHandledOnceUntilTheDragEnds() {
        // The registry is shared across tests, so it is cleared first and last; between clears
        // only the first tryActivate succeeds.
        SessionRegistry.endAll()
        assertTrue(SessionRegistry.tryActivate())
        assertFalse(SessionRegistry.tryActivate())
        SessionRegistry.endAll()
        assertTrue(SessionRegistry.tryActivate())
        SessionRegistry.endAll()
    }

    @Test
    fun thePickerNamesTheLibrariesChosen() {
        val folders = listOf(MusicFolder("1", "Music"), MusicFolder("2", "Audiobooks"), MusicFolder("3", "Live"))
        assertEquals("All Libraries", LibraryLabels.libraryLabel(LibraryState(folders)))
        assertEquals("Audiobooks", LibraryLabels.libraryLabel(LibraryState(folders, listOf("2"))))
        assertEquals("2 of 3 libraries", LibraryLabels.libraryLabel(LibraryState(folders, listOf("1", "3"))))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun sidebarSettingsOpensTheSidebarPage() = runComposeUiTest {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val hub = AppState(scope)
        try {
            setContent { AppSidebar(hub, SidebarItem.HOME, remember { mutableStateOf(null) }) }
            // The right-click opens the Albums row's menu, whose Sidebar Settings... entry must
            // both navigate to Settings and request the Sidebar category.
            onNodeWithText("Albums").performMouseInput { rightClick() }
            onNodeWithText("Sidebar Settings...").performClick()
            assertEquals(SidebarItem.SETTINGS, hub.destination.value)
            assertEquals(SettingCategory.SIDEBAR, hub.settingsCategoryRequest.value)
        } finally {
            hub.playback.release()
            scope.cancel()
        }
    }
}
