/*
 * Shows a modal date-range form over a dimmed backdrop and reports the chosen range to the caller.
 * The two text fields hold editable strings seeded from the given dates. Each string is re-parsed
 * whenever it changes, and the parsed results drive both the fields' error states and whether
 * Generate is enabled. Generate passes both parsed dates to onGenerate, while Cancel or a press on
 * the backdrop calls onCancel. Nothing here hides the dialog, so the caller must stop composing it
 * in response to either callback.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import java.time.LocalDate

/**
 * Date-range picker dialog for the Time Machine playlist. The user
 * enters two ISO dates (YYYY-MM-DD); validation just checks parse and
 * start < end. On "Generate" we hand both back to the caller.
 */
@Composable
fun TimeMachineDialog(
  startDate: LocalDate,
  endDate: LocalDate,
  onGenerate: (LocalDate, LocalDate) -> Unit,
  onCancel: () -> Unit,
) {
  val colors = AppTheme.colors
  // The remember has no key, so the text is seeded only on first composition; later changes to
  // startDate or endDate from the caller do not overwrite what the user typed.
  var startText by remember { mutableStateOf(startDate.toString()) }
  var endText by remember { mutableStateOf(endDate.toString()) }

  // Keyed on the text, so parsing reruns only when the string changes. Any text that
  // LocalDate.parse rejects, such as an empty field or a partial date, yields null instead of
  // throwing.
  val parsedStart = remember(startText) { runCatching { LocalDate.parse(startText) }.getOrNull() }
  val parsedEnd = remember(endText) { runCatching { LocalDate.parse(endText) }.getOrNull() }
  // isBefore is strict, so a range whose start and end are the same day cannot be generated, and
  // neither can a reversed range.
  val canGenerate = parsedStart != null && parsedEnd != null && parsedStart.isBefore(parsedEnd)

  // The full-window translucent layer catches presses outside the card and treats them as Cancel.
  Box(
    Modifier
      .fillMaxSize()
      .background(Color.Black.copy(alpha = 0.5f))
      .onPress(onCancel),
    contentAlignment = Alignment.Center
  ) {
    Column(
      Modifier
        .width(420.dp)
        .shadow(24.dp, RoundedCornerShape(12.dp))
        .clip(RoundedCornerShape(12.dp))
        .background(colors.surface)
        .border(1.dp, colors.border, RoundedCornerShape(12.dp))
        // Swallows clicks so they don't reach the dismissing backdrop
        .onPress {}
        .padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Filled.HourglassBottom, null, Modifier.size(24.dp), colors.accent)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
          Text("Time Machine", color = colors.textPrimary, style = Typography.title)
          Text(
            "Pick a date range; RenleVo will generate a playlist of tracks you actually listened to in that window.",
            color = colors.textSecondary,
            style = Typography.body
          )
        }
      }

      Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
      ) {
        OutlinedTextField(
          value = startText,
          onValueChange = { startText = it },
          label = { Text("Start (YYYY-MM-DD)") },
          isError = parsedStart == null,
          singleLine = true,
          modifier = Modifier.width(180.dp)
        )
        OutlinedTextField(
          value = endText,
          onValueChange = { endText = it },
          label = { Text("End (YYYY-MM-DD)") },
          isError = parsedEnd == null,
          singleLine = true,
          modifier = Modifier.width(180.dp)
        )
      }

      Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
      ) {
        TextButton(onClick = onCancel) { Text("Cancel", color = colors.textSecondary) }
        TextButton(
          onClick = { parsedStart?.let { s -> parsedEnd?.let { e -> onGenerate(s, e) } } },
          enabled = canGenerate
        ) {
          // The label colour is set by hand to follow the enabled state, so a disabled button uses
          // the theme's disabled text colour.
          Text("Generate", color = if (canGenerate) colors.accent else colors.textDisabled)
        }
      }
    }
  }
}
