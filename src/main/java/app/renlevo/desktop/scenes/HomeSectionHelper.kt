package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album
import app.renlevo.android.model.CreditFormatter
import java.time.LocalDate

/**
 * Pure, host-agnostic helpers the desktop Home screen builds on.
 */
object HomeSectionHelper {

    /** Resolve a section's [ShelfState] from its raw load inputs: content, then loading, then error, else empty. */
    fun shelfStateFor(hasContent: Boolean, isLoading: Boolean, error: String?): ShelfState = when {
        // Content is checked first, so a reload in progress or a failed reload still shows the
        // albums already loaded.
        hasContent -> ShelfState.CONTENT
        isLoading -> ShelfState.LOADING
        error != null -> ShelfState.ERROR
        else -> ShelfState.EMPTY
    }

    /**
     * Order the sections for rendering. A stored order made up only of sections with a [HomeSection.mixKind]
     * falls back to the canonical [HomeSection.entries] order. Otherwise the stored order is kept (without
     * duplicates), and each section missing from it is inserted directly after the nearest section that
     * precedes it in the canonical order and is already present, or appended when there is none.
     */
    fun orderSections(persistedOrder: List<HomeSection>): List<HomeSection> {
        val entries = HomeSection.entries
        // An empty list skips this branch but still ends up in canonical order through the loop.
        if (persistedOrder.isNotEmpty() && persistedOrder.all { it.mixKind != null }) {
            return entries.toList()
        }
        // distinct keeps the first occurrence of each section.
        val out = persistedOrder.distinct().toMutableList()
        for (section in entries) {
            if (section in out) continue
            // For example, with canonical order A, B, C, D and stored [C, A], B goes after A and D
            // goes after C, giving [C, D, A, B].
            val anchor = entries
                .take(entries.indexOf(section))
                .asReversed()
                .firstNotNullOfOrNull { sibling -> out.indexOf(sibling).takeIf { it >= 0 } }
            // With no earlier canonical section present, the section is appended at the end.
            out.add(anchor?.plus(1) ?: out.size, section)
        }
        return out
    }

    /**
     * Move a section among the [HomeSection.isShownByDefault] sections only, keeping every other section
     * at its current slot. [sections] is the full displayed ordering; [displayedIndex] is the (zero-based)
     * position of the dragged section among the movable ones; [targetIndex] is its new position among
     * them (clamped).
     */
    fun moveSection(
        sections: List<HomeSection>,
        displayedIndex: Int,
        targetIndex: Int,
    ): List<HomeSection> {
        val userSections = sections.filter { it.isShownByDefault }
        // An out-of-range index returns the list unchanged.
        val dragged = userSections.getOrNull(displayedIndex) ?: return sections
        val reordered = userSections.filter { it != dragged }
        // The upper bound is one less than the movable count, so a large target puts the dragged
        // section last.
        val clamped = targetIndex.coerceIn(0, reordered.size)
        // This yields exactly one item per movable slot, so next() below never runs out.
        val iterator = (reordered.take(clamped) + dragged + reordered.drop(clamped)).iterator()
        return sections.map { section ->
            if (section.isShownByDefault) {
                iterator.next()
            } else {
                section
            }
        }
    }

    /**
     * Cache-expiry decision, parameterised by [now] so it is deterministic in tests. A
     * `null` timestamp is "never fetched" ⇒ always stale; a clock set before the timestamp (negative
     * age) also counts as stale.
     */
    fun isExpired(now: Long, updatedAt: Long?, ttlMs: Long = 10_000L): Boolean {
        val stamp = updatedAt ?: return true
        val age = now - stamp
        if (age < 0) return true
        // An age equal to the TTL counts as expired. For example, now 20_000 and updatedAt 10_000
        // is expired by default.
        return age >= ttlMs
    }

    /**
     * Split a title into the part before the first ` for ` and the text after the last `, `, with its
     * first letter capitalised. Falls back to `(title, null)` when no delimiter is found.
     */
    fun splitTitle(title: String): Pair<String, String?> {
        val t = title.trim()
        // For example, "Mix for you, daily" gives "Mix" and "Daily". With only ", " present, the
        // first part keeps the whole title.
        val what = t.substringBefore(" for ", t)
        // A hint that is blank after trimming becomes null.
        var hint = t.substringAfterLast(", ", "").trim().takeIf { it.isNotEmpty() }
        if (hint != null && hint.isNotEmpty()) hint = hint[0].uppercaseChar() + hint.substring(1)
        return what to hint
    }

    /**
     * Whether the Year in Review shelf should render: in November or December, unless [previewYear]
     * is already the current year.
     */
    fun isSeasonal(today: LocalDate, previewYear: Int?): Boolean =
        previewYear != today.year && today.monthValue.let { it == 11 || it == 12 }

    /** "subtitle · N" when a count is known, else just the subtitle. */
    fun subtitleWithCount(subtitle: String?, trackCount: Int?): String {
        // A blank subtitle trims to empty, so only the count shows. For example, 12 gives "12",
        // "Mix" with 12 gives "Mix · 12", and a count of 0 still shows.
        val base = subtitle?.trim().orEmpty()
        return when (trackCount) {
            null -> base
            else -> if (base.isEmpty()) "$trackCount" else "$base \u00b7 $trackCount"
        }
    }

    /** Format an album's credit line for display. */
    fun formatCredit(album: Album): String = CreditFormatter.format(album.creditLine)

    /**
     * Wrap [index] moved by [delta] into `0 until count`, wrapping at both ends, or 0 when
     * `count <= 0`.
     */
    fun wrapIndex(index: Int, delta: Int, count: Int): Int =
        if (count <= 0) 0 else ((index + delta) % count + count) % count
}
