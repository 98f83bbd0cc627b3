package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.librarydoctor.LibraryDoctorIgnoredItem
import app.renlevo.android.api.librarydoctor.LibraryDoctorLookup
import app.renlevo.android.model.Album
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorGate
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

// Ignored albums group of LibraryDoctorOptionsPage; each entry can be taken off the list again.
@Composable
private fun IgnoredAlbumsContent(viewModel: LibraryDoctorViewModel, lookup: State<LibraryDoctorLookup>) {
    ignoredList(
        lookup.value.ignoredAlbums,
        "No ignored albums. Use Ignore This Album in an album's menu, or Hide for This Album on its page."
    ) { item -> viewModel.ignores.unignoreAlbum(item.id) }
}

// Ignored artists group of LibraryDoctorOptionsPage.
@Composable
private fun IgnoredArtistsContent(viewModel: LibraryDoctorViewModel, lookup: State<LibraryDoctorLookup>) {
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
    onRockbox: () -> Unit,
    purchased: State<Boolean>
) {
    purchaseRow(
        monitorHeartIcon(),
        "Library Doctor",
        "Writes the fixes Library Doctor finds into your files, through the review sheet. The checks and the report stay free.",
        when {
            // Order matters: when Library Doctor is not paywalled, the row reads "Included"
            // whatever the purchase state, so that check comes before the purchase check.
            !LibraryDoctorGate.isPaywalled() -> "Included"
            LibraryDoctorGate.isUnlocked(purchased.value) -> "Purchased"
            else -> "Not unlocked"
        },
        onUnlock,
        onRestore
    )
    // The status is always "Included" and no unlock handler is passed for this row.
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
    // An album with no artist is stored with an empty artist string rather than null.
    viewModel.ignores.ignoreAlbum(album.id, album.name, album.artist ?: "")
}

// Label of a finding when the findings are joined into one line.
private fun findingTitle(finding: LibraryDoctorFinding): CharSequence = finding.check.title

// "Hide for This Album" button of LibraryDoctorAlbumBanner.
@Composable
private fun HideForAlbumButton(viewModel: LibraryDoctorViewModel, albumId: String, finding: LibraryDoctorFinding) {
    Button(
        "Hide for This Album",
        ButtonStyle.SECONDARY,
        { viewModel.ignores.ignoreAlbum(albumId, finding.name, finding.artist) }
    )
}

private fun openFindingCheck(viewModel: LibraryDoctorViewModel, albumId: String, finding: LibraryDoctorFinding) {
    viewModel.openCheck(albumId, finding.check)
}

// Round badge of LibraryDoctorTileBadge with the Library Doctor icon.
@Composable
private fun TileBadgeContent(modifier: Modifier, colors: ThemeColors) {
    // Modifier order sets the layout. The outer 6dp padding is a margin outside the clip, and the
    // 5dp padding inside the circle sets the badge size. With the 9dp icon the circle is 9 + 2×5 =
    // 19dp across, and 31dp with the margin.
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
