/*
 * Holds the private helpers of the Rockbox device scene: two Compose texts for the no-device and
 * signed-out cases, thin get/set wrappers over Compose state holders, and launchers for background
 * sync jobs. Each launcher first writes a short tag into a subtitle state, then starts its work in
 * the given CoroutineScope. The theme copy also checks whether the theme is supported before it
 * starts. A pending export is kept as a nullable Triple of file, name and flag, and one of the
 * helpers clears it while bumping an Int counter.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.renlevo.android.api.SubsonicClient
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxItemMapper
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.LibraryContents
import app.renlevo.desktop.rockbox.SyncProgress
import app.renlevo.desktop.rockbox.FixerState
import app.renlevo.desktop.rockbox.ScrobbleSubmitter
import app.renlevo.desktop.rockbox.CoverArtFetcher
import app.renlevo.desktop.rockbox.TagRepairer
import app.renlevo.desktop.rockbox.TileText
import app.renlevo.desktop.rockbox.RockboxThemeInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Matches a (TileText) -> Unit callback and ignores its argument.
 */
private fun ignoreProfile(profile: TileText) { }

/**
 * Takes no arguments and does nothing, so it can be passed wherever an empty () -> Unit callback
 * is expected.
 */
private fun onNoop() { }

// Placeholder shown while no Rockbox device is attached.
@Composable
private fun NoDeviceConnected(colors: ThemeColors) {
    // The Column centers both texts horizontally, keeps them apart by Dimens.itemGap, and keeps
    // them off the screen edges with the screen padding.
    Column(
        modifier = Modifier.padding(horizontal = Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.itemGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "No Rockbox player connected",
            color = colors.textPrimary,
            style = AppTypography.title,
        )
        // TextAlign.Center centers each wrapped line of this long hint, while the Column's
        // alignment only centers the text block as a whole.
        Text(
            "Plug a Rockbox iPod or player into this computer over USB. It shows up here, and in the sidebar, ready to sync.",
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = AppTypography.body,
        )
    }
}

/**
 * Each get/set pair below reads or writes the holder's value directly. Writing a MutableState
 * makes Compose recompose any code that read it.
 */
private fun getDevice(state: MutableState<LibraryContents>): LibraryContents = state.value

private fun setDevice(state: MutableState<LibraryContents>, contents: LibraryContents) {
    state.value = contents
}

private fun getSyncTarget(state: MutableState<SyncProgress>): SyncProgress = state.value

private fun setSyncTarget(state: MutableState<SyncProgress>, progress: SyncProgress) {
    state.value = progress
}

private fun getFlagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCounter(state: MutableState<Int>): Int = state.value

private fun setCounter(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getDeviceTab(state: MutableState<DeviceTab>): DeviceTab = state.value

private fun setDeviceTab(state: MutableState<DeviceTab>, tab: DeviceTab) {
    state.value = tab
}

private fun getSettingsSection(state: MutableState<SettingsSection>): SettingsSection = state.value

private fun setSettingsSection(state: MutableState<SettingsSection>, section: SettingsSection) {
    state.value = section
}

/**
 * Has the same body as getFlagValue, so the caller decides which Boolean holder is meant by the
 * one it passes in.
 */
private fun getFlagTwo(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelection(state: MutableState<RockboxAlbumItem?>): RockboxAlbumItem? = state.value

private fun setSelection(state: MutableState<RockboxAlbumItem?>, item: RockboxAlbumItem?) {
    state.value = item
}

/**
 * The Triple holds a file, a name and a Boolean; queuePendingExport always stores false in the
 * third slot.
 */
private fun getPendingExport(state: MutableState<Triple<java.io.File, String, Boolean>?>): Triple<java.io.File, String, Boolean>? = state.value

private fun setPendingExport(state: MutableState<Triple<java.io.File, String, Boolean>?>, triple: Triple<java.io.File, String, Boolean>?) {
    state.value = triple
}

/**
 * These three getters only read a State<FixerState> and have identical bodies; the holder they are
 * given decides what they return.
 */
private fun getConnectionStatus(state: State<FixerState>): FixerState = state.value

private fun getPlaybackState(state: State<FixerState>): FixerState = state.value

private fun getLibraryState(state: State<FixerState>): FixerState = state.value

private fun getTitle(state: MutableState<String>): String = state.value

private fun setTitle(state: MutableState<String>, title: String) {
    state.value = title
}

private fun getSubtitle(state: MutableState<String>): String = state.value

private fun setSubtitle(state: MutableState<String>, subtitle: String) {
    state.value = subtitle
}

/**
 * The subtitle is set before launch returns, so the label changes right away. No dispatcher is
 * given, so the body runs on the scope's own context, unlike the theme copy, which uses
 * Dispatchers.IO.
 */
private fun startScrobbleSync(
    scope: CoroutineScope,
    state: MutableState<String>,
    submitter: ScrobbleSubmitter,
    library: MusicLibrary,
    client: SubsonicClient,
) {
    setSubtitle(state, "scrobble")
    scope.launch {
        scrobbleSyncBody(submitter, library, client)
    }
}

private fun startArtworkSync(
    scope: CoroutineScope,
    state: MutableState<String>,
    fetcher: CoverArtFetcher,
    library: MusicLibrary,
    client: SubsonicClient,
) {
    setSubtitle(state, "artwork")
    scope.launch {
        artworkSyncBody(fetcher, library, client)
    }
}

private fun startMetadataSync(
    scope: CoroutineScope,
    state: MutableState<String>,
    repairer: TagRepairer,
    library: MusicLibrary,
    client: SubsonicClient,
) {
    setSubtitle(state, "metadata")
    scope.launch {
        metadataSyncBody(repairer, library, client)
    }
}

/**
 * Takes the library first, and writes two holders: state gets the "theme" tag and titleState gets
 * the user-facing message.
 */
private fun startThemeCopy(
    library: MusicLibrary,
    scope: CoroutineScope,
    state: MutableState<String>,
    titleState: MutableState<String>,
) {
    setSubtitle(state, "theme")
    // The profile built from the library is what describeThemeSupport checks.
    val profile = TileText.fromLibrary(library)
    val support = RockboxThemeInstaller.describeThemeSupport(profile)

    // A non-null message means the theme cannot be copied; show it instead of starting the copy.
    if (support != null) {
        setTitle(titleState, support)
    } else {
        setTitle(titleState, "Copying theme…")
        // The copy runs on the IO dispatcher, off the caller's thread, and receives titleState.
        scope.launch(Dispatchers.IO) {
            copyThemeInBackground(library, titleState)
        }
    }
}

/**
 * Reads the current value and writes it back plus one, so 3 becomes 4.
 */
private fun incrementCounter(state: MutableState<Int>) {
    setCounter(state, getCounter(state) + 1)
}

/**
 * Puts the value before the holder, the reverse of setSettingsSection; applyDeviceTab does the
 * same.
 */
private fun applySettingsSection(section: SettingsSection, state: MutableState<SettingsSection>) {
    setSettingsSection(state, section)
}

@Composable
private fun SignInHint(colors: ThemeColors) {
    Text(
        "Sign in to your music server to sync.",
        color = colors.textMuted,
        style = AppTypography.body,
    )
}

private fun applyDeviceTab(tab: DeviceTab, state: MutableState<DeviceTab>) {
    setDeviceTab(state, tab)
}

private fun clearSelection(state: MutableState<RockboxAlbumItem?>) {
    setSelection(state, null)
}

/**
 * Builds, for example, Triple(file, "mix", false); the name is stored unchanged.
 */
private fun queuePendingExport(state: MutableState<Triple<java.io.File, String, Boolean>?>, file: java.io.File, name: String) {
    setPendingExport(state, Triple(file, name, false))
}

/**
 * The item is converted by RockboxItemMapper.map before the call. Because the callback takes (Any,
 * Any), the Int index is passed boxed.
 */
private fun invokeSelection(function: (Any, Any) -> Unit, item: RockboxAlbumItem, index: Int) {
    function(RockboxItemMapper.map(item), index)
}

/**
 * Drops the pending export and then raises the counter. For example, (file, "mix", false) with
 * counter 2 ends as null with counter 3.
 */
private fun resetAndIncrement(state: MutableState<Triple<java.io.File, String, Boolean>?>, counterState: MutableState<Int>) {
    setPendingExport(state, null)
    setCounter(counterState, getCounter(counterState) + 1)
}

/**
 * Unlike resetAndIncrement, this only clears the export and leaves any counter unchanged.
 */
private fun clearPendingExport(state: MutableState<Triple<java.io.File, String, Boolean>?>) {
    setPendingExport(state, null)
}
