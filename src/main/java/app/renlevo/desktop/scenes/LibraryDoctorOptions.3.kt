package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.FindingReasons
import app.renlevo.android.model.librarydoctor.LibraryDoctorPolicy
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.librarydoctor.LibraryDoctorGate
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.librarydoctor.ServerConfigStore

/**
 * Banner shown on an album that Library Doctor flagged. It lists the album's findings,
 * explains the first one and offers the actions for it.
 */
@Composable
fun LibraryDoctorAlbumBanner(viewModel: LibraryDoctorViewModel, albumId: String, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // Collected as state so the banner recomposes when results, server config or the busy flag
    // change.
    val doctorState by viewModel.scanResults().state().collectAsState()
    val configState by viewModel.serverConfig().values().collectAsState()
    val busy by LibraryDoctorGate.busyState().collectAsState()

    // The banner only shows while Library Doctor applies under the current state and server config
    val streaming = LibraryDoctorGate.allowsLibraryDoctor(busy)

    val unlocked = ServerConfigStore.libraryDoctorSetting(configState)
    if (!LibraryDoctorPolicy.isActive(streaming, unlocked)) return
    val findings = doctorState.findingsFor(albumId)
    // With no findings for this album nothing is drawn; otherwise the first finding is the one the
    // caption explains and the one the dismiss action targets.
    val finding = findings.firstOrNull() ?: return

    // Clip and border share one shape so the tinted fill and the outline have the same corners.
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
        // Decorative only; the title text carries the meaning.
        Icon(
            imageVector = monitorHeartIcon(),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.accent,
        )
        // The weight gives the text all leftover width, so the buttons keep their natural size at
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Names every finding, so two findings read "A · B", while the caption below explains
            // only the first.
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
            // Excludes the whole album, whatever findings it has.
            Button("Leave this album out of Library Doctor", ButtonStyle.SECONDARY, { viewModel.exclude(albumId) })
        }

        if (ServerConfigStore.canShowInLibraryDoctor(configState)) {
            // Dismisses only the first finding, not every finding named in the title.
            Button("Show in Library Doctor", ButtonStyle.SECONDARY, { viewModel.dismissFinding(albumId, finding) })
        }
    }
}
