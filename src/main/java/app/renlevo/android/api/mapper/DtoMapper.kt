package app.renlevo.android.api.mapper

import app.renlevo.android.api.dto.AlbumDto
import app.renlevo.android.api.dto.ArtistDto
import app.renlevo.android.api.dto.ArtistRefDto
import app.renlevo.android.api.dto.ArtistWithAlbumsDto
import app.renlevo.android.api.dto.CueDto
import app.renlevo.android.api.dto.DirectoryChildDto
import app.renlevo.android.api.dto.GenreDto
import app.renlevo.android.api.dto.LyricsDto
import app.renlevo.android.api.dto.OpenSubsonicDateDto
import app.renlevo.android.api.dto.PlaylistDto
import app.renlevo.android.api.dto.RadioStationDto
import app.renlevo.android.api.dto.StructuredLyricsDto
import app.renlevo.android.api.dto.TrackDto
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.ExplicitStatus
import app.renlevo.android.model.Genre
import app.renlevo.android.model.LyricCue
import app.renlevo.android.model.LyricCueLine
import app.renlevo.android.model.LyricLine
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RoleCredit
import app.renlevo.android.model.Track

/**
 * Maps API DTOs to app domain models.
 */
object DtoMapper {

    /**
     * A rating of 0 means "not rated"; map it to null so consumers don't
     * have to remember to.
     */
    private fun Int?.nonZeroOrNull(): Int? = this?.takeIf { it != 0 }

    // ========== Artist Mapping ==========

    fun ArtistDto.toArtist(): Artist = Artist(
        id = id,
        name = name,
        albumCount = albumCount,
        songCount = songCount,
        coverArtId = coverArt,
        starredAt = starred,
        musicBrainzId = musicBrainzId,
        sortName = sortName,
        userRating = userRating,
        roles = roles
    )

    /**
     * sortName is not passed here. As in ArtistDto.toArtist, userRating is passed without
     * nonZeroOrNull, so a 0 rating stays 0.
     */
    fun ArtistWithAlbumsDto.toArtist(): Artist = Artist(
        id = id,
        name = name,
        albumCount = albumCount,
        songCount = songCount,
        coverArtId = coverArt,
        starredAt = starred,
        musicBrainzId = musicBrainzId,
        userRating = userRating,
        roles = roles
    )

    // ========== Album Mapping ==========

    fun AlbumDto.toAlbum(): Album = Album(
        id = id,
        name = name,
        artist = artist,
        artistId = artistId,
        coverArtId = coverArt,
        year = year,
        date = (originalReleaseDate ?: releaseDate)?.toDateInt() ?: year?.let { it * 10_000 },
        version = version,
        genre = genre,
        songCount = songCount,
        duration = duration,
        playCount = playCount,
        played = played,
        created = created,
        starredAt = starred,
        userRating = userRating.nonZeroOrNull(),
        sortName = sortName,
        artistCredits = artists.toArtistCredits(),
        releaseTypes = releaseTypes,
        moods = moods,
        genres = genres,
        labels = recordLabels.map { it.trim() }.filter { it.isNotEmpty() && !it.equals("None", ignoreCase = true) },
        explicitStatus = ExplicitStatus.fromValue(explicitStatus),
        isCompilation = isCompilation == true,
        musicBrainzId = musicBrainzId?.takeIf { it.isNotBlank() },
        // "{original YYYYMMDD}|{release YYYYMMDD}", each part empty when unknown
        releaseGroupRef = "${originalReleaseDate?.toDateInt() ?: ""}|${releaseDate?.toDateInt() ?: ""}"
    )

    // ========== Track Mapping ==========

    fun TrackDto.toTrack(): Track = Track(
        id = id,
        title = title,
        album = album,
        artist = artist,
        albumId = albumId,
        artistId = artistId,
        coverArtId = coverArt,
        trackNumber = track,
        discNumber = discNumber,
        year = year,
        genre = genre,
        genres = genres,
        albumArtist = albumArtists.firstOrNull()?.name?.takeIf { it.isNotBlank() },
        albumArtistId = albumArtists.firstOrNull()?.id?.takeIf { it.isNotBlank() },
        duration = duration,
        bitRate = bitRate,
        contentType = contentType,
        suffix = suffix,
        size = size,
        playCount = playCount,
        playedAt = played,
        starredAt = starred,
        userRating = userRating.nonZeroOrNull(),
        created = created,
        workName = work ?: works.firstOrNull(),
        movementNumber = movementNumber,
        movementNames = movements,
        groupings = groupings,
        replayGainTrackDb = replayGain?.trackGain,
        replayGainAlbumDb = replayGain?.albumGain,
        replayGainTrackPeak = replayGain?.trackPeak,
        bpm = bpm,
        samplingRate = samplingRate,
        bitDepth = bitDepth,
        channelCount = channelCount,
        isrc = isrc,
        originalReleaseYear = originalReleaseDate?.year,
        credits = artists.toArtistCredits(),
        contributors = contributors.mapNotNull { c ->
            val name = c.artist?.name?.takeIf { it.isNotBlank() } ?: c.name?.takeIf { it.isNotBlank() }
            // A linked artist's name is preferred over the contributor's own name. artistId comes
            // from the linked artist even when the name falls back. Contributors with no non-blank
            // name are dropped.
            name?.let { RoleCredit(role = c.role, name = it, id = c.artist?.id) }
        },
        displayComposer = displayComposer?.takeIf { it.isNotBlank() },
        comment = comment?.takeIf { it.isNotBlank() },
        moods = moods,
        musicBrainzId = musicBrainzId?.takeIf { it.isNotBlank() },
        path = path?.takeIf { it.isNotBlank() },
        explicitStatus = ExplicitStatus.fromValue(explicitStatus)
    )

    /**
     * Credits with a blank name are dropped, and a blank id becomes null rather than an empty
     * string.
     */
    private fun List<ArtistRefDto>.toArtistCredits(): List<ArtistCredit> =
        filter { it.name.isNotBlank() }
            .map { ArtistCredit(name = it.name, id = it.id?.takeIf { id -> id.isNotBlank() }) }

    // ========== Playlist Mapping ==========

    fun PlaylistDto.toPlaylist(): Playlist = Playlist(
        id = id,
        name = name,
        comment = comment,
        owner = owner,
        songCount = songCount,
        duration = duration,
        isPublic = isPublic,
        created = created,
        changed = changed,
        coverArtId = coverArt,
        readonly = readonly
    )

    // ========== Genre Mapping ==========

    fun GenreDto.toGenre(): Genre = Genre(
        name = value,
        albumCount = albumCount,
        songCount = songCount
    )

    // ========== Directory Child Mapping ==========

    fun DirectoryChildDto.toTrack(): Track = Track(
        id = id,
        title = title,
        album = album,
        artist = artist,
        albumId = albumId,
        artistId = artistId,
        coverArtId = coverArt,
        trackNumber = track,
        discNumber = discNumber,
        year = year,
        genre = genre,
        duration = duration,
        bitRate = bitRate,
        contentType = contentType,
        suffix = suffix,
        size = size,
        playCount = playCount,
        starredAt = starred,
        userRating = userRating.nonZeroOrNull(),
        bpm = bpm,
        samplingRate = samplingRate,
        bitDepth = bitDepth,
        channelCount = channelCount,
        isrc = isrc,
        originalReleaseYear = originalReleaseDate?.year,
        explicitStatus = ExplicitStatus.fromValue(explicitStatus)
    )

    // ========== Radio Station Mapping ==========

    fun RadioStationDto.toRadioStation(): RadioStation = RadioStation(
        id = stationId,
        name = name,
        streamUrl = streamUrl,
        homePageUrl = homePageUrl?.takeIf { it.isNotBlank() },
        coverArt = coverArt?.takeIf { it.isNotBlank() }
    )

    // ========== Lyrics Mapping ==========

    /**
     * OpenSubsonic `CueDto` -> app's `LyricCue`.
     */
    private fun CueDto.toLyricCue(): LyricCue = LyricCue(
        startMs = start,
        endMs = end,
        byteStart = byteStart,
        byteEnd = byteEnd,
        value = value
    )

    /**
     * Converts a structured OpenSubsonic lyrics payload to the internal `Lyrics`
     * model.
     *
     * Cue lines come from two sources:
     *
     * - `cueLine` entries with a non-negative `index` and a non-empty `cue[]`.
     * - `line[]` elements carrying their own `cue[]`, indexed by their array
     *   position.
     *
     * Where both describe the same index, the `cueLine` entry wins and the
     * `line`-derived entry is dropped. The merged cue lines are ordered by index.
     *
     * When `synced` is false but the line texts embed LRC timestamps, the lines
     * are re-parsed as LRC. When `synced` is true but every line starts at 0,
     * the lyrics are reported as unsynced.
     */
    fun StructuredLyricsDto.toLyrics(): Lyrics {
        val lines = line.map {
            LyricLine(
                startMs = it.start,
                text = it.value
            )
        }
        // Exact cueLines (carry per-syllable cue[]) -> occupied-index set.
        val realCueLines = cueLine
            .filter { it.index >= 0 && it.cue.isNotEmpty() }
            .map {
                LyricCueLine(
                    index = it.index,
                    startMs = it.start?.toInt(),
                    endMs = it.end?.toInt(),
                    value = it.value,
                    cues = it.cue.map { c -> c.toLyricCue() }
                )
            }
        // Only line-derived entries are checked against this set, so two cueLine entries sharing
        // an index are both kept.
        val realCueIndices = realCueLines.mapTo(HashSet()) { it.index }
        // line[] elements carrying their own cue[] become cue-lines indexed by
        // array position. Skip any index an exact cueLine already covers.
        val lineDerivedCueLines = line.withIndex()
            .filter { (i, l) -> l.cue.isNotEmpty() && i !in realCueIndices }
            .map { (i, l) ->
                LyricCueLine(
                    index = i,
                    startMs = l.start?.toInt(),
                    endMs = l.end?.toInt(),
                    value = l.value,
                    cues = l.cue.map { c -> c.toLyricCue() }
                )
            }
        // Merge both sources, ordered by index.
        val cueLines = (realCueLines + lineDerivedCueLines).sortedBy { it.index }
        // parseLrcLine drops lines without a tag, so untimed lines vanish from the re-parsed
        // result. The parsed lines keep source order and are not sorted by time. Cue line indices
        // still refer to the original line positions.
        if (!synced && lines.any { timestampRegex.containsMatchIn(it.text) }) {
            // `synced = false` while `line[].value` carries embedded LRC
            // timestamps: re-parse rather than show the raw `[mm:ss]` tags.
            val parsed = lines.mapNotNull { parseLrcLine(it.text) }
            // If no line keeps any text after its tag, this branch is skipped and the lyrics fall
            // through as unsynced with the raw lines.
            if (parsed.isNotEmpty()) {
                // The offset comes from the DTO field; embedded [offset:] tags are not read on
                // this path.
                return Lyrics(
                    trackTitle = displayTitle,
                    artist = displayArtist,
                    synced = true,
                    rawLines = parsed,
                    rawCueLines = cueLines,
                    offsetMs = offset ?: 0
                )
            }
        }
        // `synced = true` with every `start` at 0 is treated as plain text.
        val allLinesAtZero = synced && lines.isNotEmpty() && lines.all { (it.startMs ?: 0L) == 0L }
        // Null starts count as 0, so starts [0, null, 0] with synced = true report unsynced. An
        // empty line list keeps synced as given.
        return Lyrics(
            trackTitle = displayTitle,
            artist = displayArtist,
            synced = synced && !allLinesAtZero,
            rawLines = lines,
            rawCueLines = cueLines,
            offsetMs = offset ?: 0
        )
    }

    /**
     * Matches one LRC timestamp tag: `[mm:ss]`, `[m:ss.SS]`, or `[mm:ss:mmm]`.
     * Group 4 is the fraction body itself (1–3 digits after the separator);
     * see [parseLrcLine] for padding semantics.
     */
    private val timestampRegex = Regex("""\[(\d{1,2}):(\d{2})([.:](\d{1,3}))?]""")

    /**
     * LRC metadata tags, skipped instead of producing lyric lines. An
     * `[offset:N]` tag is read by [parseOffsetTag].
     */
    private val metadataTagRegex = Regex(
        """^\[(ar|ti|al|au|by|re|ve|length|offset|tool|encoder):(.*)]$""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Parse one LRC line: `[mm:ss]text`, `[mm:ss.xx]text`, `[mm:ss.xxx]text`,
     * and `[mm:ss:xxx]text`. Lines with no text after the tag are dropped.
     */
    private fun parseLrcLine(line: String): LyricLine? {
        // Only the first timestamp tag is read, and removeRange below strips just that tag, so in
        // "[00:01][00:05]hi" the text keeps "[00:05]hi".
        val m = timestampRegex.find(line) ?: return null
        val minutes = m.groupValues[1].toLongOrNull() ?: return null
        val seconds = m.groupValues[2].toLongOrNull() ?: return null
        // groupValues holds "" for an unmatched optional group, so the empty check, not null, is
        // what marks a missing fraction.
        val fractionBody = m.groupValues.getOrNull(4)?.takeIf { it.isNotEmpty() }
        // Pad to 3 digits then take the leading 3 to normalise `.5` → 500ms,
        // `.05` → 50ms, `.123` → 123ms, and colon-form `:500` → 500ms.
        val millis = fractionBody?.padEnd(3, '0')?.take(3)?.toLongOrNull() ?: 0L
        // The tag is removed wherever it sits, so any text before it is kept.
        val text = line.removeRange(m.range).trim()
        if (text.isEmpty()) return null
        // Example: [01:02.5] gives 60000 + 2000 + 500 = 62500 ms.
        return LyricLine(
            startMs = minutes * 60_000 + seconds * 1_000 + millis,
            text = text
        )
    }

    /**
     * Reads the value of a tag matched by [metadataTagRegex]. Returns the
     * signed offset when the tag is `offset` AND the value parses cleanly;
     * otherwise null.
     *
     * Callers must treat null as "no usable offset" — either "not an
     * offset tag" OR "offset tag but the value didn't parse".
     */
    private fun parseOffsetTag(match: MatchResult): Int? {
        if (!match.groupValues[1].equals("offset", ignoreCase = true)) return null
        val raw = match.groupValues[2].trim()
        // Drop a leading `+`; a leading `-` negates the value that follows it.
        val cleaned = raw.removePrefix("+")
        // "+250" gives 250 and "-250" gives -250; a non-numeric value gives null.
        return if (cleaned.startsWith("-")) {
            cleaned.drop(1).toIntOrNull()?.let { -it }
        } else {
            cleaned.toIntOrNull()
        }
    }

    /**
     * Converts a plain-text / unstructured lyrics response into [Lyrics].
     *
     * Lines carrying LRC timestamps make the result synced; lines without a
     * timestamp are kept as untimed lines. Metadata tags (`[ar:]`, `[ti:]`,
     * etc.) are skipped before timestamp detection, and an `[offset:N]` tag
     * is applied to synced lyrics only.
     *
     * Multi-timestamp lines (`[00:01.00][00:05.00]hello`) are emitted as
     * one [LyricLine] per timestamp.
     */
    fun LyricsDto.toLyricsFromText(): Lyrics {
        // A null value is treated as empty, and blank input returns a Lyrics carrying only title
        // and artist.
        val rawValue = value ?: ""
        if (rawValue.isBlank()) {
            return Lyrics(
                trackTitle = title,
                artist = artist
            )
        }

        val lines = mutableListOf<LyricLine>()
        var hasAnyTimestamp = false

        // Last parsed `[offset:N]` value; 0 when no offset tag is seen.
        var parsedOffsetMs = 0

        // lineSequence splits on \n, \r\n and \r alike.
        for (raw in rawValue.lineSequence()) {
            val line = raw.trim()
            // The tag regex is anchored at both ends, so only a line that is wholly a metadata tag
            // is skipped; "[ar:x] words" is not.
            val metadataMatch = metadataTagRegex.find(line)
            // An offset value that does not parse leaves the earlier offset in place, and a later
            // valid offset tag overrides an earlier one.
            if (metadataMatch != null) {
                parseOffsetTag(metadataMatch)?.let { parsedOffsetMs = it }
                continue
            }

            val timestamps = timestampRegex.findAll(raw).toList()
            val text = raw.replace(timestampRegex, "").trim()

            // Unlike parseLrcLine, a timestamped line with empty text is still emitted, once per
            // tag, as an empty line at that time.
            if (timestamps.isEmpty()) {
                // No timestamp on this line: keep non-empty text as an untimed line.
                if (text.isNotEmpty()) lines += LyricLine(null, text)
                continue
            }

            // One timestamped line anywhere makes the whole result synced; untimed lines are then
            // sorted after all timed ones, keeping their relative order.
            hasAnyTimestamp = true
            for (match in timestamps) {
                // The regex guarantees digits here, so toLong cannot throw. Seconds are not
                // range-checked, so [00:75] gives 75000 ms.
                val min = match.groupValues[1].toLong()
                val sec = match.groupValues[2].toLong()
                val fracStr = match.groupValues[4]
                // This matches parseLrcLine's padding. Group 4 holds at most 3 digits, so the else
                // branch never truncates.
                val fracMs = when (fracStr.length) {
                    0 -> 0L
                    1 -> fracStr.toLong() * 100          // .5 → 500 ms
                    2 -> fracStr.toLong() * 10           // .55 → 550 ms
                    else -> fracStr.take(3).toLong()     // .555 → 555 ms
                }
                // Example: [02:03.45] gives 2 * 60000 + 3 * 1000 + 450 = 123450 ms.
                val startMs = min * 60_000 + sec * 1_000 + fracMs
                lines += LyricLine(startMs, text)
            }
        }

        // Synced lyrics are ordered by start time; untimed lines sort last.
        val finalLines = if (hasAnyTimestamp) lines.sortedBy { it.startMs ?: Long.MAX_VALUE } else lines

        return Lyrics(
            trackTitle = title,
            artist = artist,
            synced = hasAnyTimestamp,
            rawLines = finalLines,
            // The offset only applies to synced lyrics.
            offsetMs = if (hasAnyTimestamp) parsedOffsetMs else 0
        )
    }

    // ========== Date Conversion ==========

    /**
     * Converts OpenSubsonic ItemDate to an integer YYYYMMDD value.
     * Returns null if year is not available.
     */
    private fun OpenSubsonicDateDto.toDateInt(): Int? {
        // An unknown month or day becomes 00. Year 2001 with month 7 gives 20010700, and a year
        // alone gives 20010000, the same value toAlbum derives from a bare year.
        val y = year ?: return null
        val m = month ?: 0
        val d = day ?: 0
        return y * 10000 + m * 100 + d
    }
}
