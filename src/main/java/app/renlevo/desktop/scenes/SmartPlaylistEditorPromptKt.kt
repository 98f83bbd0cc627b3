/*
 * Builds a modal editor for a smart playlist in Compose and converts its edits back into a
 * SmartPlaylist. SmartPlaylistEditorPrompt copies the playlist into local state: name, match mode,
 * sort, limit text, and a list of RuleDraft rows. It renders that state through RuleRow,
 * EditorPicker, EditorField and segmentedControl. On save it turns the drafts into rules with
 * toRules and the limit text into a number with parseLimit, then passes a copy of the playlist to
 * onSave. All editor state is remembered per playlist.id, and each RuleDraft row takes its id from
 * a shared counter, so a row keeps its identity while other rows are edited or removed. summarize
 * and SmartBadge stand apart, and the editor does not call them.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.SmartRule
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

/**
 * Create / edit a smart playlist: name, match mode, ordered rules, sort and limit, in a modal over
 * a scrim. Add Rule appends a new rule; each row edits a field / operator / value and can be removed
 * (the last one stays). A rule with no value for an operator that needs one is skipped when saving.
 * Save is disabled with no name.
 */
@Composable
fun SmartPlaylistEditorPrompt(
    playlist: SmartPlaylist,
    /** Picker choices for the Playlist field: (id, name) pairs; empty hides Playlist. */
    manualChoices: List<Pair<String, String>> = emptyList(),
    onSave: (SmartPlaylist) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = AppTheme.colors
    // State is keyed on playlist.id, so recompositions for the same playlist keep the user's
    // edits, while a playlist with a different id re-seeds every field from that playlist.
    var name by remember(playlist.id) { mutableStateOf(playlist.name) }
    var match by remember(playlist.id) { mutableStateOf(playlist.match) }
    var sort by remember(playlist.id) { mutableStateOf(playlist.sort) }
    // A null limit becomes empty text, which shows the "No limit" placeholder; parseLimit maps
    // empty text back to null on save.
    var limitText by remember(playlist.id) { mutableStateOf(playlist.limit?.toString() ?: "") }
    // Each stored rule becomes a draft with a fresh id. A playlist with no rules still gets one
    // blank row, so the editor always shows at least one row.
    val rules = remember(playlist.id) {
        mutableStateListOf<RuleDraft>().apply {
            playlist.rules.forEach { add(RuleDraft(it.field, it.op, it.value)) }
            if (isEmpty()) add(blankRule())
        }
    }
    // Remembered without a key; the LaunchedEffect at the end of this composable asks it to focus
    // the Name field.
    val nameFocus = remember { FocusRequester() }
    val validPlaylistIds = remember(manualChoices) { manualChoices.map { it.first }.toSet() }
    // Hide the Playlist field when there are no playlists to choose from.
    val visibleFields = remember(manualChoices) { SmartRule.Field.entries.filter { it != SmartRule.Field.PLAYLIST || manualChoices.isNotEmpty() } }
    // Trimmed, so a name of only spaces counts as no name: Save is disabled and the save lambda
    // does nothing.
    val hasName = name.trim().isNotEmpty()
    // Shared by the Save button and the Done key of the Name and Limit fields. The copy keeps the
    // playlist's id and any other fields. Rules pass through toRules, so a value-needing rule left
    // blank is dropped, and a limit of "0" or "abc" is saved as null.
    val save: () -> Unit = {
        if (hasName) onSave(playlist.copy(name = name.trim(), rules = rules.toList().toRules(), match = match, sort = sort, limit = parseLimit(limitText)))
    }

    // Full-window scrim at half-transparent black; a press on it, outside the dialog, calls
    // onDismiss.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // Fixed 460 by 480 dp dialog. The middle column takes the leftover height by weight, so
        // the title and the button row stay in place while the rules scroll.
        Column(
            modifier = Modifier
                .width(460.dp).height(480.dp)
                .shadow(24.dp, RoundedCornerShape(Shapes.cornerLarge()))
                .clip(RoundedCornerShape(Shapes.cornerLarge()))
                .background(c.surface).border(1.dp, c.outline, RoundedCornerShape(Shapes.cornerLarge()))
                // Swallow clicks so they don't reach the scrim.
                .onPress {}
                .padding(Spacing.spacingExtraLarge()),
            verticalArrangement = Arrangement.spacedBy(Spacing.spacingLarge()),
        ) {
            // The title depends on the incoming playlist's name, not on the edited name, so typing
            // a name does not switch it to "Edit".
            Text(
                if (playlist.name.isEmpty()) "New Smart Playlist" else "Edit Smart Playlist",
                style = Typography.title, color = c.textPrimary,
            )
            // Scrollable middle: a long rule list scrolls.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Spacing.spacingLarge()),
            ) {
                // Passing save as onDone lets Enter in the Name field save, but only once the name
                // is non-blank.
                EditorField(name, { name = it }, "Name", save, focusRequester = nameFocus)

                EditorSectionHeader("Rules")
                segmentedControl(listOf(SmartPlaylist.Match.ALL, SmartPlaylist.Match.ANY), match, { if (it == SmartPlaylist.Match.ALL) "All rules" else "Any rule" }, { match = it })
                // key(rule.id) ties each row's remembered state, such as its pickers' expanded
                // flags, to the draft id rather than to its position, so removing a row above does
                // not shift that state onto another row.
                rules.forEach { rule ->
                    key(rule.id) {
                        // onChange looks the row up by id at the time of the change and skips the
                        // update if the row is already gone. canRemove is false when only one row
                        // remains, which keeps the list from ever becoming empty.
                        RuleRow(
                            rule = rule, fields = visibleFields, manualChoices = manualChoices,
                            canRemove = rules.size > 1,
                            onChange = { updated ->
                                val i = rules.indexOfFirst { it.id == rule.id }
                                if (i >= 0) rules[i] = updated.copy(id = rule.id)
                            },
                            onRemove = { rules.removeAll { it.id == rule.id } },
                        )
                    }
                }
                // Appends a blank Genre/Contains row with a fresh id at the end of the list.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(Shapes.cornerMedium()))
                        .onPress { rules.add(blankRule()) }
                        .padding(vertical = Spacing.spacingSmall),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Add, null, modifier = Modifier.size(14.dp), tint = c.accentText)
                    Text("Add Rule", style = Typography.bodyStrong(), color = c.accentText)
                }

                EditorSectionHeader("Order")
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Sort", style = Typography.body, color = c.textPrimary)
                    Box(modifier = Modifier.weight(1f))
                    // Lists every Sort entry; picking one replaces sort directly.
                    EditorPicker(sort.label, SmartPlaylist.Sort.entries, { it.label }) { sort = it }
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Limit", style = Typography.body, color = c.textPrimary)
                    Box(modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.width(90.dp)) {
                        // The field accepts any text; parseLimit decides on save, so " 25 " gives
                        // 25, while "-3", "0" or "ten" give no limit.
                        EditorField(limitText, { limitText = it }, "No limit", save)
                    }
                }
            }
            // Pinned button row.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.spacingMedium, Alignment.End), verticalAlignment = Alignment.Top) {
                // Cancel only calls onDismiss. Nothing edited reaches onSave.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(Shapes.cornerSmall)).background(c.outline)
                        .onPress(onDismiss)
                        .padding(horizontal = Spacing.spacingExtraLarge(), vertical = 10.dp),
                ) { Text("Cancel", style = Typography.bodyStrong(), color = c.textPrimary) }
                // Enabled only with a non-blank name, the same condition the save lambda checks.
                primaryButton(
                    text = "Save",
                    onClick = save,
                    enabled = hasName,
                )
            }
        }
    }
    // Keyed on playlist.id, so focus moves to the Name field when the editor first appears and
    // again whenever a different playlist is shown. Effects run after composition is applied, by
    // which point nameFocus is attached to the field.
    LaunchedEffect(playlist.id) { nameFocus.requestFocus() }
}

// ── Rule row ───────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun RuleRow(
    rule: RuleDraft,
    fields: List<SmartRule.Field>,
    manualChoices: List<Pair<String, String>>,
    canRemove: Boolean,
    onChange: (RuleDraft) -> Unit,
    onRemove: () -> Unit,
) {
    val c = AppTheme.colors
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.spacingSmall)) {
        // Changing the field goes through coercedField with the current playlist ids and the first
        // choice. For example, Genre "rock" switched to Playlist with choices [("p1", "Mix")]
        // becomes Playlist "p1", and switching back to Genre clears "p1" to "".
        EditorPicker(rule.field.label, fields, { it.label }) { onChange(rule.coercedField(it, manualChoices.map { choice -> choice.first }.toSet(), manualChoices.firstOrNull()?.first)) }
        // Offers only the operators the current field allows; coercedField has already moved the
        // operator into that set when the field changed.
        EditorPicker(rule.op.label, rule.field.allowedOperators, { it.label }) { onChange(rule.copy(op = it)) }
        Box(modifier = Modifier.weight(1f)) {
            // The Playlist field always shows a picker, whatever the operator. The picker shows
            // the name of the chosen id, or "Choose" when the value matches no id. Other fields
            // show a text box only when the operator needs a value; otherwise an empty filler
            // keeps the remove icon at the right edge.
            when {
                rule.field == SmartRule.Field.PLAYLIST ->
                    EditorPicker(manualChoices.firstOrNull { it.first == rule.value }?.second ?: "Choose", manualChoices, { it.second }) { onChange(rule.copy(value = it.first)) }
                // onDone is a no-op here, so Enter in a rule value does not save the playlist.
                rule.op.needsValue ->
                    EditorField(rule.value, { onChange(rule.copy(value = it)) }, rule.field.valuePlaceholder, {})
                else ->
                    Box(modifier = Modifier.fillMaxWidth())
            }
        }
        // The press handler is attached only when canRemove is true; otherwise the icon is drawn
        // at 30% alpha and ignores presses.
        Icon(
            Icons.Filled.RemoveCircle, "Remove Rule",
            modifier = Modifier.size(16.dp).then(if (canRemove) Modifier.onPress(onRemove) else Modifier),
            tint = if (canRemove) c.textTertiary else c.textTertiary.copy(alpha = 0.3f),
        )
    }
}

// ── Small shared editor components ─────────────────────────────────────────────────────────────────

@Composable
private fun EditorSectionHeader(text: String) {
    val c = AppTheme.colors
    // Adds top padding above the caption so sections separate beyond the column's spacing.
    Text(text, style = Typography.caption.copy(fontWeight = FontWeight.SemiBold), color = c.textSecondary,
        modifier = Modifier.padding(top = Spacing.spacingSmall))
}

/** A compact themed popover picker: a button that expands a list to choose from. */
@Composable
private fun <T> EditorPicker(currentLabel: String, options: List<T>, label: (T) -> String, onPick: (T) -> Unit) {
    val c = AppTheme.colors
    // Each picker instance remembers its own open state; it starts closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(Shapes.cornerMedium())).background(c.surfaceVariant)
                .border(1.dp, c.outline, RoundedCornerShape(Shapes.cornerMedium()))
                .onPress { expanded = true }
                .padding(start = Spacing.spacingMedium, top = 6.dp, end = 2.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Long labels are cut to one line with an ellipsis, so a long playlist name cannot
            // push the row wider.
            Text(currentLabel, style = Typography.body, color = c.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Filled.ArrowDropDown, null, modifier = Modifier.size(16.dp), tint = c.textSecondary)
        }
        // The menu is anchored to the enclosing Box; dismissing it only closes it and picks
        // nothing.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.background(c.surface)) {
            options.forEach { opt ->
                val optionLabel = label(opt)
                // The current choice is found by comparing label text, so any option whose label
                // equals currentLabel is drawn bold in the accent color.
                DropdownMenuItem(
                    text = {
                        Text(
                            optionLabel,
                            style = if (optionLabel == currentLabel) Typography.bodyStrong() else Typography.body,
                            color = if (optionLabel == currentLabel) c.accentText else c.textPrimary,
                        )
                    },
                    onClick = { expanded = false; onPick(opt) },
                )
            }
        }
    }
}

/** A themed single-line text field with a placeholder. */
@Composable
private fun EditorField(value: String, onChange: (String) -> Unit, placeholder: String, onDone: () -> Unit, focusRequester: FocusRequester? = null) {
    // The placeholder Text and the BasicTextField share the Box, so while the value is empty the
    // placeholder shows underneath the empty field at the same start position.
    val c = AppTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.cornerMedium())).background(c.surfaceVariant)
            .border(1.dp, c.outline, RoundedCornerShape(Shapes.cornerMedium()))
            .padding(horizontal = Spacing.spacingMedium, vertical = 6.dp),
    ) {
        // The placeholder disappears as soon as one character is typed, including a space.
        if (value.isEmpty())
            Text(placeholder, style = Typography.body, color = c.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The Done IME action calls onDone. The focus requester is attached only when one is
        // passed, which here means only the Name field.
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = true,
            textStyle = TextStyle(color = c.textPrimary, fontSize = Typography.body.fontSize),
            cursorBrush = SolidColor(c.accent),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            modifier = if (focusRequester != null) Modifier.fillMaxWidth().focusRequester(focusRequester) else Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Switching field: keep a compatible operator. Playlist keeps its value only if it is still a known
 * playlist id, else takes the first choice (or empty); other fields drop a value that is a playlist id
 * and keep any other.
 */
internal fun RuleDraft.coercedField(
    newField: SmartRule.Field,
    validPlaylistIds: Set<String>,
    firstChoiceValue: String?,
): RuleDraft =
    copy(
        field = newField,
        op = if (op in newField.allowedOperators) op else newField.defaultOperator,
        value = when (newField) {
            // The operator stays if the new field allows it, or else becomes that field's default
            // operator. With ids {"p1"} and first choice "p1", Playlist keeps "p1", turns "rock"
            // into "p1", and gives "" when there are no choices. Any other field turns "p1" into
            // "" and keeps "rock".
            SmartRule.Field.PLAYLIST -> if (value in validPlaylistIds) value else firstChoiceValue ?: ""
            else -> if (value in validPlaylistIds) "" else value
        },
    )

// ── Pure helpers ────────────────────────────────────────────────────────────────────────────────────

private fun blankRule(): RuleDraft = RuleDraft(SmartRule.Field.GENRE, SmartRule.Op.CONTAINS, "")

/**
 * Draft ids are dropped and every value is trimmed. Rules whose operator needs no value always
 * survive, even with an empty value. Value-needing rules survive only with a non-blank value:
 * [Contains " rock ", Contains " "] gives one rule, Contains "rock".
 */
fun List<RuleDraft>.toRules(): List<SmartRule> =
    mapNotNull { rule ->
        val v = rule.value.trim()
        when {
            !rule.op.needsValue -> SmartRule(rule.field, rule.op, v)
            // A value of only spaces trims to empty here, so that rule is dropped.
            v.isEmpty() -> null
            else -> SmartRule(rule.field, rule.op, v)
        }
    }

/** The limit as a positive number, or null. */
fun parseLimit(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it > 0 }

/** One-line summary of a smart playlist's rules, match mode and limit. */
fun summarize(playlist: SmartPlaylist): String {
    // Counts the stored rules, with "1 rule" as the only singular. Three rules, match ANY and
    // limit 50 give "3 rules", "match any" and "limit 50" joined by the separator; with no limit
    // the part is left out.
    val parts = mutableListOf<String>()
    parts.add(if (playlist.rules.size == 1) "1 rule" else "${playlist.rules.size} rules")
    parts.add(if (playlist.match == SmartPlaylist.Match.ALL) "match all" else "match any")
    playlist.limit?.let { parts.add("limit $it") }
    return parts.joinToString(" \u00b7 ")
}

/** The accent "SMART" badge. */
@Composable
fun SmartBadge() {
    // Fixed text in the accent text color, inside a small rounded outline in the accent color at
    // 60% alpha.
    val c = AppTheme.colors
    Text(
        "SMART",
        style = Typography.caption.copy(fontWeight = FontWeight.Black, fontSize = 9.sp, letterSpacing = 0.5.sp),
        color = c.accentText,
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .border(1.dp, c.accent.copy(alpha = 0.6f), RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
    )
}

/** A rule row as the editor holds it while it is changed; [id] keeps the row's place across edits. */
data class RuleDraft(
    val field: SmartRule.Field,
    val op: SmartRule.Op,
    val value: String,
    val id: Long = nextRuleDraftId.incrementAndGet(),
)

/**
 * One counter shared by every RuleDraft in the process; the first id is 1 and ids are never
 * reused. Because id is part of the data class, two drafts with the same field, operator and value
 * are still unequal.
 */
private val nextRuleDraftId = java.util.concurrent.atomic.AtomicLong()

/** A row of joined choices, the [selected] one filled with the accent. */
@Composable
private fun <T> segmentedControl(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    /**
     * The active segment is the option equal to selected. Pressing a segment calls onSelect even
     * when it is already active.
     */
    val c = AppTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(Shapes.cornerMedium()))
            .border(1.dp, c.outline, RoundedCornerShape(Shapes.cornerMedium())),
    ) {
        options.forEach { option ->
            val active = option == selected
            Box(
                modifier = Modifier
                    .background(if (active) c.accent else c.surfaceVariant)
                    .onPress { onSelect(option) }
                    .padding(horizontal = Spacing.spacingMedium, vertical = 6.dp),
            ) {
                Text(label(option), style = Typography.body, color = if (active) c.onAccent else c.textPrimary)
            }
        }
    }
}
