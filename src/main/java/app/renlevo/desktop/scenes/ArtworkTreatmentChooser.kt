/*
 * Builds two stateless settings controls in Compose: one picks an ArtworkTreatment from drawn
 * thumbnails, the other picks an ArtworkTint look and, for the artwork-colour look, a colour
 * intensity. Neither control keeps its own selection. Each compares the values passed in against
 * every enum entry to decide which thumbnail is highlighted, and reports clicks and slider moves
 * only through its callbacks, so the caller must feed the new value back for the display to
 * change. Both kinds of thumbnail share the same card size, border rules, placeholder gradient and
 * the Rows bars, so the two rows line up visually.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ArtworkTint
import app.renlevo.android.model.ArtworkTreatment
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A visual thumbnail chooser for the artwork treatments: Squared and Filled.
 */
@Composable
fun ArtworkTreatmentChooser(
    treatment: ArtworkTreatment,
    onTreatmentChange: (ArtworkTreatment) -> Unit,
    artistPage: Boolean = false,
) {
    // The theme is read once here and reused for every colour below.
    val theme = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
            // Emits one thumbnail per enum entry, in declaration order. Selection is plain
            // equality with the passed treatment, so exactly one thumbnail is highlighted.
            for (option in ArtworkTreatment.entries) {
                Thumb(
                    treatment = option,
                    selected = treatment == option,
                    onClick = { onTreatmentChange(option) },
                )
            }
        }
        // artistPage only changes the wording, which speaks of a picture on an artist page rather
        // than a cover. Both helpers cover every treatment.
        Text(
            if (artistPage) pictureDescription(treatment) else artworkDescription(treatment),
            color = theme.muted,
            style = Typography.tinyText,
        )
    }
}

@Composable
private fun Thumb(treatment: ArtworkTreatment, selected: Boolean, onClick: () -> Unit) {
    val theme = AppTheme.colors
    // The press handler sits on the whole column, so both the card and its label are clickable.
    Column(
        modifier = Modifier.onPress(onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Clipping comes before the background so the surface fill follows the 12dp corners. The
        // border reuses the same shape so the outline matches the clip. A selected card gets a 2dp
        // accent border instead of a 1dp outline.
        Box(
            modifier =
                Modifier
                    .width(96.dp)
                    .height(132.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(theme.surface)
                    .border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) theme.accent else theme.outline,
                        shape = RoundedCornerShape(12.dp),
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // A prominent treatment draws a 62dp full-width band with the bars 8dp below it,
                // giving 70dp of content. Otherwise it draws a 10dp gap, a centred 52dp square and
                // a 6dp gap before the bars, giving 68dp. Both sketches end at about the same
                // height inside the 132dp card.
                if (treatment.isProminent) {
                    Box(modifier = Modifier.fillMaxWidth().height(62.dp).background(placeholderGradient))
                    Rows(Modifier.padding(top = 8.dp))
                } else {
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier.align(Alignment.CenterHorizontally).size(52.dp).clip(RoundedCornerShape(7.dp))
                            .background(placeholderGradient),
                    )
                    Spacer(Modifier.height(6.dp))
                    Rows(Modifier)
                }
            }
        }
        Text(
            treatment.label,
            color = if (selected) theme.accent else theme.foreground,
            style = Typography.tinyText.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal),
        )
    }
}

/**
 * A file-level value, so the brush is built once and shared by both thumbnail kinds instead of
 * being rebuilt on each recomposition.
 */
private val placeholderGradient =
    Brush.linearGradient(listOf(Color(0xFF7C2F8F), Color(0xFFC9457A), Color(0xFFE8823C)))

@Composable
private fun Rows(modifier: Modifier) {
    val theme = AppTheme.colors
    // Three 4dp bars with 5dp gaps take 3×4 + 2×5 = 22dp of height. They are inset 14dp on each
    // side to suggest text lines.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        repeat(3) {
            Box(modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(theme.muted.copy(alpha = 0.55f)))
        }
    }
}

/**
 * The "Look & Feel" controls.
 * Selects between the classic app-styled backdrop and the Artwork colour backdrop, and — when Artwork colour is on — exposes how strongly the artwork's colour pulls through.
 *
 * @param treatment the current treatment, used with [lookKey] to resolve the look.
 * @param lookKey the current look as its stored key (see [ArtworkTint]).
 * @param intensity the artwork's colour strength, `0..1` (only used under [ArtworkTint.ARTWORK_COLOUR]).
 * @param onLookChange receives the chosen [ArtworkTint].
 * @param onIntensityChange receives the new intensity.
 */
@Composable
fun ArtworkLookChooser(
    treatment: ArtworkTreatment,
    lookKey: String?,
    intensity: Double,
    onLookChange: (ArtworkTint) -> Unit,
    onIntensityChange: (Double) -> Unit,
) {
    val theme = AppTheme.colors
    // The displayed look is derived from both the treatment and the stored key through
    // ArtworkTint.from, so a null key still resolves to some entry and one thumbnail is
    // highlighted.
    val look = ArtworkTint.from(treatment, lookKey)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Look & Feel", color = theme.text, style = Typography.body.copy(fontWeight = FontWeight.SemiBold))

        // The looks as clickable thumbnails.
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
            for (option in ArtworkTint.entries) {
                LookThumb(
                    look = option,
                    selected = look == option,
                    onClick = { onLookChange(option) },
                )
            }
        }
        // The description follows the resolved look, not the raw key.
        Text(lookDescription(look), color = theme.foreground, style = Typography.tinyText)

        // The intensity controls appear only under the artwork-colour look. Switching to classic
        // hides them without calling onIntensityChange, so the caller's stored intensity is left
        // as it was.
        if (look == ArtworkTint.ARTWORK_COLOUR) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Colour intensity", color = theme.text, style = Typography.body)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The contrast and circle icons mark the low and high ends of the slider. They
                    // have null descriptions, so screen readers skip them.
                    Icon(Icons.Filled.Contrast, contentDescription = null, modifier = Modifier.size(16.dp), tint = theme.foreground)
                    // The slider works in Float. The Double is narrowed for display and widened
                    // back in the callback, so reported values carry only Float precision.
                    Slider(
                        value = intensity.toFloat(),
                        onValueChange = { onIntensityChange(it.toDouble()) },
                        modifier =
                            Modifier.weight(1f).semantics {
                                contentDescription = "Colour intensity"
                                // Spell the value out for screen readers rather than the slider's bare 0..1 fraction.
                                stateDescription = "${(intensity * 100).roundToInt()} %"
                            },
                        valueRange = 0f..1f,
                        colors = SettingControls.sliderColors(),
                    )
                    Icon(Icons.Filled.Circle, contentDescription = null, modifier = Modifier.size(16.dp), tint = theme.accent)
                }
                // A tolerance is used instead of equality because values coming back through the
                // Float slider may land slightly off 0.5. At the default, the reset text is muted
                // and has no press handler. Otherwise pressing it sends exactly 0.5.
                val atDefault = abs(intensity - 0.5) < 1e-3
                Text(
                    "Reset to default",
                    modifier = if (atDefault) Modifier else Modifier.onPress { onIntensityChange(0.5) },
                    color = if (atDefault) theme.muted else theme.accentDeep,
                    style = Typography.tinyText,
                )
            }
        }
    }
}

/** A clickable thumbnail of a look, styled to match the treatment thumbnails. */
@Composable
private fun LookThumb(look: ArtworkTint, selected: Boolean, onClick: () -> Unit) {
    val theme = AppTheme.colors
    Column(
        modifier = Modifier.onPress(onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A mini page carrying this look's backdrop.
        val backdrop = if (look == ArtworkTint.ARTWORK_COLOUR) {
            Brush.verticalGradient(listOf(Color(0xFF3A1D45), Color(0xFF5E2A4A), theme.background))
        } else {
            SolidColor(theme.background)
        }
        // The card uses the same 96×132 size, clip order and selected-border rules as Thumb. Its
        // content is always the centred-square sketch, whatever the current treatment.
        Box(
            modifier =
                Modifier
                    .width(96.dp)
                    .height(132.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(backdrop)
                    .border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) theme.accent else theme.outline,
                        shape = RoundedCornerShape(12.dp),
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier.align(Alignment.CenterHorizontally).size(52.dp).clip(RoundedCornerShape(7.dp))
                        .background(placeholderGradient),
                )
                Spacer(Modifier.height(6.dp))
                Rows(Modifier)
            }
        }
        Text(
            look.label,
            color = if (selected) theme.accent else theme.foreground,
            style = Typography.tinyText.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal),
        )
    }
}

/**
 * The when has no else branch, so adding an ArtworkTreatment entry stops compilation until a
 * description is written here and in pictureDescription.
 */
private fun artworkDescription(treatment: ArtworkTreatment) =
    when (treatment) {
        ArtworkTreatment.SQUARED -> "The cover sits as a square card at the top of an artist or album page, on the app background."
        ArtworkTreatment.FILLED -> "The cover fills the top of the page edge to edge, with the name on it."
    }

private fun pictureDescription(treatment: ArtworkTreatment) =
    when (treatment) {
        ArtworkTreatment.SQUARED -> "The picture sits as a square card at the top of an artist page, on the app background."
        ArtworkTreatment.FILLED -> "The picture fills the top of an artist page edge to edge, with the name on it."
    }

/**
 * Likewise exhaustive over ArtworkTint, so every look shown in the chooser has a description.
 */
private fun lookDescription(look: ArtworkTint) =
    when (look) {
        ArtworkTint.CLASSIC -> "Artist and album pages and Now Playing sit on the plain app background."
        ArtworkTint.ARTWORK_COLOUR -> "Artist and album pages and Now Playing take the blurred colour of the cover."
    }
