package app.renlevo.android.model

import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * A playlist kept on this device as rules rather than songs: the library's songs that meet
 * [rules] (all of them or any, by [match]), in [sort] order, at most [limit] when one is set.
 */
@Serializable
data class SmartPlaylist(
    val id: String,
    val name: String,
    val rules: List<SmartRule> = emptyList(),
    val match: Match = Match.ALL,
    val sort: Sort = Sort.RANDOM,
    val limit: Int? = null,
) {
    enum class Match { ALL, ANY }

    enum class Sort(val label: String) {
        RANDOM("Random"),
        TITLE("Title"),
        ARTIST("Artist"),
        ALBUM("Album"),
        NEWEST("Newest first"),
        OLDEST("Oldest first"),
        MOST_PLAYED("Most played"),
        HIGHEST_RATED("Highest rated"),
        RECENTLY_ADDED("Recently added"),
    }
}

/** One condition of a smart playlist: [field] [op] [value], e.g. Genre contains "jazz". */
@Serializable
data class SmartRule(val field: Field, val op: Op, val value: String = "") {

    enum class Op(val label: String, val needsValue: Boolean = true) {
        CONTAINS("contains"),
        NOT_CONTAINS("does not contain"),
        IS("is"),
        IS_NOT("is not"),
        STARTS_WITH("starts with"),
        GREATER_THAN("is more than"),
        LESS_THAN("is less than"),
        IN_LAST_DAYS("in the last (days)"),
        NOT_IN_LAST_DAYS("not in the last (days)"),
        YES("yes", needsValue = false),
        NO("no", needsValue = false),
    }

    enum class Field(val label: String, val allowedOperators: List<Op>, val valuePlaceholder: String) {
        TITLE("Title", TEXT_OPS, "Text"),
        ARTIST("Artist", TEXT_OPS, "Text"),
        ALBUM("Album", TEXT_OPS, "Text"),
        GENRE("Genre", TEXT_OPS, "Genre"),
        YEAR("Year", NUMBER_OPS, "Year"),
        RATING("Rating", NUMBER_OPS, "0–5"),
        PLAY_COUNT("Play count", NUMBER_OPS, "Plays"),
        FAVORITE("Favorite", listOf(Op.YES, Op.NO), ""),
        ADDED("Added", listOf(Op.IN_LAST_DAYS, Op.NOT_IN_LAST_DAYS), "Days"),
        PLAYLIST("Playlist", listOf(Op.IS, Op.IS_NOT), "Playlist");

        val defaultOperator: Op get() = allowedOperators.first()
    }
}

private val TEXT_OPS = listOf(SmartRule.Op.CONTAINS, SmartRule.Op.NOT_CONTAINS, SmartRule.Op.IS, SmartRule.Op.IS_NOT, SmartRule.Op.STARTS_WITH)
private val NUMBER_OPS = listOf(SmartRule.Op.IS, SmartRule.Op.IS_NOT, SmartRule.Op.GREATER_THAN, SmartRule.Op.LESS_THAN)

/** Applies a smart playlist's rules and order to the songs of a library scan. */
object SmartPlaylistEngine {
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** The server playlists the rules of [playlist] name, whose songs must be looked up first. */
    fun matchingIds(playlist: SmartPlaylist): Set<String> =
        playlist.rules.filter { it.field == SmartRule.Field.PLAYLIST && it.value.isNotBlank() }.map { it.value }.toSet()

    /**
     * True when [track] meets the rules of [playlist]: every rule for [SmartPlaylist.Match.ALL],
     * one for ANY; no rules at all take every song. [playlistMembers] holds the song ids of the
     * playlists [matchingIds] named.
     */
    fun matches(
        playlist: SmartPlaylist,
        track: Track,
        playlistMembers: Map<String, Set<String>> = emptyMap(),
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        if (playlist.rules.isEmpty()) return true
        val test = { rule: SmartRule -> matches(rule, track, playlistMembers, nowMs) }
        return if (playlist.match == SmartPlaylist.Match.ALL) playlist.rules.all(test) else playlist.rules.any(test)
    }

    private fun matches(rule: SmartRule, track: Track, members: Map<String, Set<String>>, nowMs: Long): Boolean {
        val value = rule.value.trim()
        return when (rule.field) {
            SmartRule.Field.TITLE -> text(rule.op, value, listOf(track.title))
            SmartRule.Field.ARTIST -> text(rule.op, value, listOfNotNull(track.artist, track.albumArtist) + track.credits.map { it.name })
            SmartRule.Field.ALBUM -> text(rule.op, value, listOfNotNull(track.album))
            SmartRule.Field.GENRE -> text(rule.op, value, (track.genres + listOfNotNull(track.genre)).distinct())
            SmartRule.Field.YEAR -> number(rule.op, value, track.year)
            // Unrated and never-played songs count as 0.
            SmartRule.Field.RATING -> number(rule.op, value, track.userRating ?: 0)
            SmartRule.Field.PLAY_COUNT -> number(rule.op, value, track.playCount ?: 0)
            SmartRule.Field.FAVORITE -> if (rule.op == SmartRule.Op.NO) !track.isStarred else track.isStarred
            SmartRule.Field.ADDED -> {
                val days = value.toLongOrNull() ?: return false
                val added = track.created?.let(DateTimeParser::parseMillis) ?: return rule.op == SmartRule.Op.NOT_IN_LAST_DAYS
                val recent = nowMs - added <= days * DAY_MS
                if (rule.op == SmartRule.Op.IN_LAST_DAYS) recent else !recent
            }
            SmartRule.Field.PLAYLIST -> {
                val inList = members[value]?.contains(track.id) == true
                if (rule.op == SmartRule.Op.IS_NOT) !inList else inList
            }
        }
    }

    /** Text rules compare case-insensitively; a negative rule holds when no candidate matches. */
    private fun text(op: SmartRule.Op, value: String, candidates: List<String>): Boolean {
        val any = { test: (String) -> Boolean -> candidates.any { test(it.trim()) } }
        return when (op) {
            SmartRule.Op.CONTAINS -> any { it.contains(value, ignoreCase = true) }
            SmartRule.Op.NOT_CONTAINS -> !any { it.contains(value, ignoreCase = true) }
            SmartRule.Op.IS -> any { it.equals(value, ignoreCase = true) }
            SmartRule.Op.IS_NOT -> !any { it.equals(value, ignoreCase = true) }
            SmartRule.Op.STARTS_WITH -> any { it.startsWith(value, ignoreCase = true) }
            else -> false
        }
    }

    /** A value that is not a number matches nothing; a song without the number meets only "is not". */
    private fun number(op: SmartRule.Op, value: String, actual: Int?): Boolean {
        val wanted = value.toIntOrNull() ?: return false
        if (actual == null) return op == SmartRule.Op.IS_NOT
        return when (op) {
            SmartRule.Op.IS -> actual == wanted
            SmartRule.Op.IS_NOT -> actual != wanted
            SmartRule.Op.GREATER_THAN -> actual > wanted
            SmartRule.Op.LESS_THAN -> actual < wanted
            else -> false
        }
    }

    /** [tracks] in [sort] order; songs missing the sort's value go last. */
    fun sort(tracks: List<Track>, sort: SmartPlaylist.Sort, random: Random = Random.Default): List<Track> {
        val byPlace = compareBy<Track>({ it.discNumber ?: 0 }, { it.trackNumber ?: 0 })
        return when (sort) {
            SmartPlaylist.Sort.RANDOM -> tracks.shuffled(random)
            SmartPlaylist.Sort.TITLE -> tracks.sortedBy { it.title.lowercase() }
            SmartPlaylist.Sort.ARTIST -> tracks.sortedWith(
                compareBy<Track>({ it.artist == null }, { (it.artist ?: "").lowercase() }, { it.album == null }, { (it.album ?: "").lowercase() }).then(byPlace),
            )
            SmartPlaylist.Sort.ALBUM -> tracks.sortedWith(compareBy<Track>({ it.album == null }, { (it.album ?: "").lowercase() }).then(byPlace))
            SmartPlaylist.Sort.NEWEST -> tracks.sortedWith(compareBy<Track> { it.year == null }.thenByDescending { it.year })
            SmartPlaylist.Sort.OLDEST -> tracks.sortedWith(compareBy<Track> { it.year == null }.thenBy { it.year })
            SmartPlaylist.Sort.MOST_PLAYED -> tracks.sortedByDescending { it.playCount ?: 0 }
            SmartPlaylist.Sort.HIGHEST_RATED -> tracks.sortedByDescending { it.userRating ?: 0 }
            SmartPlaylist.Sort.RECENTLY_ADDED -> tracks.sortedByDescending { it.created?.let(DateTimeParser::parseMillis) ?: Long.MIN_VALUE }
        }
    }
}
