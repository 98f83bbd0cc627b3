package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.onPress

// Content of the card that lets the user search the library and pick a song whose metadata
// should be corrected. It relies on the following members declared elsewhere in the file:
//   fun readQuery(state: MutableState<String>): String
//   fun isSearching(state: MutableState<Boolean>): Boolean
//   fun readResults(state: MutableState<SearchResults?>): SearchResults?
//   fun SearchIcon(colors: ThemeColors)
//   fun SearchPlaceholder()
//   fun subDivider()
//   fun onQueryChanged(query: MutableState<String>, results: MutableState<SearchResults?>, value: String)
//   fun invokeAction(action: () -> Unit)
//   fun applyToTrack(onSelected: (Track) -> Unit, track: Track)
@Composable
internal fun addCorrectionCard(
  colors: ThemeColors,
  onAction: () -> Unit,
  query: MutableState<String>,
  results: MutableState<SearchResults?>,
  searching: MutableState<Boolean>,
  onTrackSelected: (Track) -> Unit,
  correctedTrackIds: Set<String>,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
  ) {
    // Edits pass the results state along with the query, so onQueryChanged can update both.
    OutlinedTextField(
      value = readQuery(query),
      onValueChange = { onQueryChanged(query, results, it) },
      modifier = Modifier.weight(1f),
      singleLine = true,
      placeholder = { SearchPlaceholder() },
      leadingIcon = { SearchIcon(colors) },
    )
    val busy = isSearching(searching)
    val label = if (busy) "Searching…" else "Search"
    // The color follows only the blank query, not busy. During a search the label stays
    // accent-colored even though it can't be pressed.
    Text(
      text = label,
      modifier =
        Modifier.clip(RoundedCornerShape(AppShapes.cornerRadius()))
          .then(
            if (readQuery(query).isNotBlank() && !busy) {
              // The press handler is attached only when the query has text and no search is
              // running. Otherwise the label is inert, so a second search cannot start while one
              // is in progress.
              Modifier.onPress { invokeAction(onAction) }
            } else Modifier
          )
          .padding(horizontal = Spacing.medium, vertical = 6.dp),
      color = if (readQuery(query).isBlank()) colors.mutedText() else colors.accent,
      style = AppTypography.label,
    )
  }
  Text(
    text = "Search your library, then pick the song whose metadata you want to correct.",
    color = colors.mutedText(),
    style = AppTypography.caption,
  )
  // A null result means no search has finished yet, so nothing appears below the caption. A
  // non-null result with no tracks shows "No songs found." instead.
  val resultsValue = readResults(results)
  if (resultsValue != null) {
    subDivider()
    if (resultsValue.tracks.isEmpty()) {
      Text(
        text = "No songs found.",
        color = colors.subtleText(),
        style = AppTypography.body,
      )
    } else {
      Text(
        text = "SONGS",
        color = colors.mutedText(),
        style = AppTypography.caption,
      )
      for (track in resultsValue.tracks) {
        // A song already in correctedTrackIds still responds to presses. Only its trailing marker
        // changes: a check in the success color instead of a chevron.
        val corrected = correctedTrackIds.contains(track.id)
        Row(
          modifier =
            Modifier.fillMaxWidth()
              .clip(RoundedCornerShape(AppShapes.cornerRadius()))
              .onPress { applyToTrack(onTrackSelected, track) }
              .padding(vertical = 4.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
        ) {
          // The weight pushes the marker to the row's trailing edge.
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            Text(
              text = track.title,
              color = colors.primaryText,
              style = AppTypography.body,
              maxLines = 1,
            )
            // A null or blank artist skips the second line entirely rather than leaving an empty
            // caption row.
            val shownArtist = track.artist?.takeIf { it.isNotBlank() }
            if (shownArtist != null) {
              Text(
                text = shownArtist,
                color = colors.subtleText(),
                style = AppTypography.caption,
                maxLines = 1,
              )
            }
          }
          Text(
            text = if (corrected) "✓" else "›",
            color = if (corrected) colors.success else colors.mutedText(),
            style = AppTypography.body,
          )
        }
      }
    }
  }
}
