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
