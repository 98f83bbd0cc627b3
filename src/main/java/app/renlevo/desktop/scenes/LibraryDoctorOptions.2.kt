package app.renlevo.desktop.scenes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.librarydoctor.LibraryDoctorGate
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.onPress
import java.nio.file.Path

@Composable
fun LibraryDoctorOptionsPage(
    viewModel: LibraryDoctorViewModel,
    pathProvider: () -> Path,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val scanState = viewModel.getScanner().stateFlow().collectAsState()
    val configState = viewModel.getConfigStore().stateFlow().collectAsState()
    // The busy flag comes from LibraryDoctorGate, not the view model. It is collected here
    // alongside the scanner and config streams, and each emission updates its State.
    val busyState = LibraryDoctorGate.getBusyState().collectAsState()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The scroll is applied before the padding, so the padding sits inside the scrolled
        // content and moves with it instead of framing a fixed viewport.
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
                    // The test tag is the hook UI tests use to find the back control. Renaming it
                    // breaks those lookups.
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
                    // The State objects are passed, not their values. Each read then happens
                    // inside the section that uses it, and an emission doesn't have to recompose
                    // this whole page.
                    unlockSection(colors, busyState)
                }

                doctorSection("Album Pages") {
                    showNoteAndStethoscopeToggles(viewModel, colors, configState)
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
        // Kotlin's uppercase() ignores the default locale, so a title such as "Music Folder"
        // always becomes "MUSIC FOLDER".
        Text(
            text = title.uppercase(),
            style = AppTypography.sectionLabel(),
            color = colors.textSecondary,
        )
        // Every elevation state is set to zero, not just the default one. Otherwise Material3's
        // own pressed, hovered and focused elevations would still add a shadow when the pointer
        // interacts with the flat, bordered panel.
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
            // The inner padding keeps section content clear of the rounded border.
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
