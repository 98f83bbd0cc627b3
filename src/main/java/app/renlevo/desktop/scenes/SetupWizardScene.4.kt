package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.ArtworkSize
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens

/**
 * Must be assigned before HomeTilesWizardPreview first composes. Reading it unassigned throws
 * UninitializedPropertyAccessException.
 */
private lateinit var steps: List<SetupStep>

// ── Home Tiles preview ──────────────────────────────────────────────────────

@Composable
private fun HomeTilesWizardPreview(tileSize: ArtworkSize) {
    val colors = AppTheme.colors
    val targetDp = tileSize.cardWidth(180f).dp
    // Tile size changes animate over 250 ms. The first composition starts at the target size with
    // no animation.
    val animDp by animateDpAsState(targetDp, tween(250))
    val titleSp = tileSize.titleTextSize(13f)
    val subtitleSp = tileSize.subtitleTextSize(11f)

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.cardRadius())).background(colors.surface).padding(Dimens.spacing()),
        verticalArrangement = Arrangement.spacedBy(Dimens.gap()),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Icon(Icons.Filled.Visibility, null, Modifier.size(11.dp), tint = colors.accent)
            Text("Preview", color = colors.accent, style = AppTypography.caption)
        }
        Text("Recently Added", color = colors.textPrimary, style = AppTypography.title.copy(fontSize = 15.sp))
        Row(modifier = Modifier.fillMaxWidth().clipToBounds(), horizontalArrangement = Arrangement.spacedBy(Dimens.spacing()), verticalAlignment = Alignment.Top) {
            // The unbounded wrap lets every tile keep the full animated width even past the row's
            // end. The clipToBounds on the row then cuts off the overflow at the card edge instead
            // of shrinking the tiles.
            steps.forEach { step ->
                Column(
                    modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true).width(animDp),
                    verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start,
                ) {
                    // Hue is a 0..1 fraction scaled to degrees, so 0.5 gives 180°. Both gradient
                    // stops share that hue and fade from brighter to darker along the default
                    // top-left to bottom-right diagonal. The icon is 28% of the tile, e.g. 50.4dp
                    // on a 180dp tile.
                    Box(
                        modifier = Modifier.size(animDp).clip(RoundedCornerShape(8.dp))
                            .background(Brush.linearGradient(listOf(Color.hsv(step.hue * 360f, 0.55f, 0.72f), Color.hsv(step.hue * 360f, 0.70f, 0.38f)))),
                        contentAlignment = Alignment.Center,
                    ) { Icon(step.icon, null, Modifier.size(animDp * 0.28f), tint = Color.White.copy(alpha = 0.9f)) }
                    Text(step.title, color = colors.textPrimary, maxLines = 1, style = AppTypography.title.copy(fontSize = titleSp.sp))
                    Text(step.description, color = colors.textSecondary, maxLines = 1, style = AppTypography.caption.copy(fontSize = subtitleSp.sp))
                }
            }
        }
    }
}
