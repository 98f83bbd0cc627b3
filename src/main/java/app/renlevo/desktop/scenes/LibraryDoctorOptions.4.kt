package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.librarydoctor.LibraryRepository
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.librarydoctor.LibraryDoctorGate
import app.renlevo.desktop.librarydoctor.ServerConfigStore
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.ExplicitStatusBadge
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.android.model.librarydoctor.LibraryDoctorPolicy
import java.nio.file.Path

// Badge on an album tile, shown only when badges are enabled and the album has a finding.
@Composable
fun tileBadge(viewModel: LibraryDoctorViewModel, albumId: String, modifier: Modifier = Modifier) {
	val colors: ThemeColors = AppTheme.colors
	val settingsState = viewModel.getConfigStore().settingsFlow().collectAsState()
	val gateState = LibraryDoctorGate.getBusyState().collectAsState()
	// Gate and settings are both checked before the report is collected, so a locked or disabled
	// state returns with no badge.
	if (
		!LibraryDoctorPolicy.showsCoverBadges(
			LibraryDoctorGate.allowsLibraryDoctor(readVisibleFlag(gateState)),
			ServerConfigStore.fromSettings(readAlbumLabelMap(settingsState)),
		)
	) {
		return
	}
	// A badge appears only when the current report lists an issue for this exact albumId.
	if (!readOptionsStatus(viewModel.getScanController().reportFlow().collectAsState()).hasIssue(albumId)) return
	ExplicitStatusBadge("Library Doctor found a problem with this album") {
		tileBadgeContent(modifier, colors)
	}
}
/**
 * A null path is ignored, so the stored lyrics path stays as it was.
 */
private fun forwardChosenPath(pathProvider: () -> Path?, repository: LibraryRepository) {
	val path = pathProvider()
	if (path != null) repository.saveLyricsPath(path)
}
private fun forwardSelectedPath(pathProvider: () -> Path?, repository: LibraryRepository) {
	val path = pathProvider()
	if (path != null) repository.saveLyricsPath(path)
}
@Composable
fun folderSettings(viewModel: LibraryDoctorViewModel, pathProvider: () -> Path?, colors: ThemeColors) {
	LibraryFolderRow(viewModel.getRepository(), pathProvider, null)
	// Shown only when the repository has no server.
	if (!viewModel.getRepository().hasServer()) {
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
		// On an unsupported platform the text says "included" whatever the unlock state holds.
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
		// Shown only while the gate refuses the current unlock value.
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
	// Saved under a fixed key, so renaming it leaves earlier saved choices unread.
	viewModel.getConfigStore().setBoolean("renlevo.libraryDoctor.showAlbumNotes", enabled)
}

private fun setShowCoverBadges(viewModel: LibraryDoctorViewModel, enabled: Boolean) {
	viewModel.getConfigStore().setBoolean("renlevo.libraryDoctor.showCoverBadges", enabled)
}

/**
 * Reading value during composition makes the caller recompose when the state changes.
 */
private fun readBoolean(state: State<Boolean>): Boolean {
	return state.value
}
