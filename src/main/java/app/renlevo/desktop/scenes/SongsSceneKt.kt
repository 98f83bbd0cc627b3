package app.renlevo.desktop.scenes

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.EqualizerSpec
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCollection
import app.renlevo.desktop.AppTheme

private val LocalCompactLayout = staticCompositionLocalOf { false }
private val LocalShowHeader = compositionLocalOf { false }
private val CompactRowLocal = staticCompositionLocalOf { false }

/**
 * Public alias of the private LocalCompactLayout, so providing through either name sets the same
 * local. It reads false wherever nothing provides it.
 */
val LocalEqualizerActive: ProvidableCompositionLocal<Boolean> get() = LocalCompactLayout

/**
 * Three vertical bars. While [animating] each bar bounces between a low scale and its own
 * target with its own duration; otherwise the bars hold a fixed resting appearance.
 */
@Composable
fun NowPlayingEqualizer(
  animating: Boolean,
  barHeight: Dp = 18.dp,
  color: Color = AppTheme.colors.onPrimary,
) {
  val spec = EqualizerSpec.Default
  // At 18dp the bars are 3.96dp wide with 2.52dp gaps, 16.92dp in all, so three bars fit inside
  // the square.
  val barWidth = barHeight * 0.22f
  val spacing = barHeight * 0.14f
  val barShape = RoundedCornerShape(barWidth / 2)
  Row(
    modifier = Modifier.size(barHeight),
    horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.Top,
  ) {
    // The transition is remembered only inside this branch, so turning animation off drops it and
    // turning it on again restarts every bar from 0.3.
    if (animating) {
      val transition = rememberInfiniteTransition(label = "equalizer")
      val easingControls = spec.easingPoints()
      val easing =
        CubicBezierEasing(
          easingControls[0].toFloat(),
          easingControls[1].toFloat(),
          easingControls[2].toFloat(),
          easingControls[3].toFloat(),
        )
      // targets() and durations() need at least three entries, and easingPoints() at least four,
      // or indexing throws.
      for (index in 0 until 3) {
        val scale =
          transition.animateFloat(
            initialValue = 0.3f,
            targetValue = spec.targets()[index].toFloat(),
            animationSpec =
              infiniteRepeatable(
                animation = tween(spec.durations()[index].toInt(), easing = easing),
                // Each bar has its own target and duration.
                repeatMode = RepeatMode.Reverse,
              ),
            label = "bar$index",
          )
        // The scale is passed as a lambda so the bar receives it inside its graphicsLayer block
        // rather than as a plain value.
        EqualizerBar(barWidth, color, barShape, { readProgress(scale) })
      }
    } else {
      // No transition is created here, so resting bars run no animation.
      repeat(3) { EqualizerBar(barWidth, color, barShape, { dimmedAlpha() }) }
    }
  }
}

@Composable
private fun EqualizerBar(barWidth: Dp, color: Color, shape: Shape, scaleY: () -> Float) {
  // Bars always lay out at full height. The background comes after graphicsLayer so it is scaled
  // with the layer, and scaling never relayouts the row.
  Box(
    modifier =
      Modifier.width(barWidth)
        .fillMaxHeight()
        .graphicsLayer { applyScaleY(scaleY, this) }
        .background(color, shape)
  )
}

/**
 * Alias of LocalShowHeader; being non-static, a change recomposes only its readers.
 */
val LocalIsSearchFocused: ProvidableCompositionLocal<Boolean> get() = LocalShowHeader

/** Returns 0.35 when [showPlayButton] is set, else 0.25 when [isPlaying] is set, else 0.15. */
internal fun barHeightFraction(isPlaying: Boolean, showPlayButton: Boolean): Float =
  when {
    showPlayButton -> 0.35f
    isPlaying -> 0.25f
    else -> 0.15f
  }

/**
 * Alias of CompactRowLocal; being static, a change recomposes the whole provided subtree.
 */
val LocalIsSelected: ProvidableCompositionLocal<Boolean> get() = CompactRowLocal

// ---------------------------------------------------------------------------
// Action row — collection selector, view toggle, filter, play/shuffle
// ---------------------------------------------------------------------------

@Suppress("LongParameterList")
@Composable
private fun RowScope.SongsActionRow(
  currentCollection: TrackCollection,
  onCollectionChange: (TrackCollection) -> Unit,
  isCompact: Boolean,
  onCompactChange: (Boolean) -> Unit,
  tracks: List<Track>,
  filterQuery: String,
  onFilterChange: (String) -> Unit,
  effectiveTracks: List<Track>,
  onPlayTracks: (List<Track>, Int) -> Unit,
  onShuffle: () -> Unit,
  localFilterQuery: MutableState<String>,
) {
  val displayLabel = currentCollection.displayLabel()
  showLabels(displayLabel, TrackCollection.options(), { it.displayLabel() }, onCollectionChange)

  songsViewSwitch(isCompact, onCompactChange)

  // Filter field — hidden when there are no source tracks.
  if (tracks.isNotEmpty()) {
    // Each edit goes to localFilterQuery and to the caller, while the field displays filterQuery.
    filterField(
      query = filterQuery,
      onQueryChange = {
        localFilterQuery.value = it
        onFilterChange(it)
      },
      placeholder = "Filter…",
      width = 200.dp,
    )
  }

  // Play All only when there are tracks to play; Shuffle All always.
  if (effectiveTracks.isNotEmpty()) {
    iconButton(
      Icons.Filled.PlayArrow,
      "Play All",
      onClick = { onPlayTracks(effectiveTracks, 0) },
      primaryStyle = true,
    )
  }
  iconButton(Icons.Filled.Shuffle, "Shuffle All", onClick = onShuffle, outlined = true)
}
