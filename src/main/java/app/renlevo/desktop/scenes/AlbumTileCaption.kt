package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumTitleDisplay
import app.renlevo.android.model.VersionTitleFormatter
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.LocalAlbumTitleDisplay
import app.renlevo.desktop.LocalAlbumVersionDisplay
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

/**
 * Caption column for an album tile. [content] is laid out in a full-width
 * [Column] whose children are spaced by [spacing] and aligned by
 * [horizontalAlignment]; [modifier] applies to that column.
 *
 * When [display] shows a version line, the column reserves a minimum height
 * (see [reservedCaptionHeight]); otherwise it reserves nothing.
 *
 * [content] receives [ColumnScope] so callers can compose their title,
 * metadata and any extras directly into the column.
 */
@Composable
fun AlbumTileCaption(
    modifier: Modifier = Modifier,
    display: AlbumTitleDisplay = LocalAlbumTitleDisplay.current,
    titleStyle: TextStyle = Typography.titleStyle(),
    subtitleStyle: TextStyle = Typography.subtitleStyle(),
    spacing: Dp = Spacing.captionSpacing(),
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Minimum height measured from the title and subtitle styles; zero when
    // the display shows no version.
    val captionMinHeight = reservedCaptionHeight(display, titleStyle, subtitleStyle, spacing)
    // heightIn sets only a floor, so the caption can still grow past the reserved height when its
    // content is taller; a zero floor leaves the height to the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = captionMinHeight),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = horizontalAlignment,
        content = content,
    )
}

/**
 * The caption's reserved minimum height under [display], derived from the
 * measured line heights of [titleStyle] and [subtitleStyle] and [spacing].
 */
@Composable
private fun reservedCaptionHeight(
    display: AlbumTitleDisplay,
    titleStyle: TextStyle,
    subtitleStyle: TextStyle,
    spacing: Dp,
): Dp {
    // No version line — reserve nothing and skip the measurement.
    if (!display.showsVersion()) return 0.dp
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Measure one line of each style independently.
    val titleHeightPx = measurer.measure("Ag", titleStyle).size.height
    val subtitleHeightPx = measurer.measure("Ag", subtitleStyle).size.height
    // Spacing is converted with the same density as the text heights, so all four inputs to
    // reservedHeight are pixels.
    val spacingPx = with(density) { spacing.toPx() }
    val reservedPx = LoadGate.reservedHeight(display, titleHeightPx.toFloat(), subtitleHeightPx.toFloat(), spacingPx)
    // The pixel result is converted back with that density, so the Dp floor matches the measured
    // text on this screen.
    return with(density) { reservedPx.toDp() }
}

/**
 * The album's title as formatted by [VersionTitleFormatter] under the current
 * version display. When the formatter yields a suffix, it is appended after a
 * space in [color] at [fontSize]; otherwise only the main title is returned.
 */
@Composable
fun albumVersionTitle(
    album: Album,
    fontSize: androidx.compose.ui.unit.TextUnit,
    color: Color = AppTheme.colors.versionColor(),
): AnnotatedString {
    // This reads LocalAlbumVersionDisplay, not the LocalAlbumTitleDisplay that drives the
    // caption's reserved height.
    val parts = VersionTitleFormatter.format(
        album.name,
        album.version,
        LocalAlbumVersionDisplay.current,
    )
    // With no suffix, color and fontSize go unused and the string carries no spans.
    val suffix = parts.suffix() ?: return AnnotatedString(parts.main())
    return buildAnnotatedString {
        append(parts.main())
        // The leading space sits inside the styled span, so it takes the suffix's fontSize too.
        pushStyle(SpanStyle(color = color, fontSize = fontSize))
        append(" $suffix")
        pop()
    }
}
