package app.renlevo.android.model

object TrackInfoBuilder {

    /**
     * Builds the metadata sections for [track], dropping sections without entries. The
     * channel-count and yes/no labels come from the caller-supplied formatters so the model
     * stays resource-free.
     */
    fun buildSections(
        track: Track,
        downloaded: Boolean? = null,
        fallbackYear: Int? = null,
        channelLabel: (Int) -> String? = { null },
        downloadQuality: String? = null,
        measuredBitrate: Int? = null,
        boolLabel: (Boolean) -> String = { if (it) "Yes" else "No" },
    ): List<MetadataSection> {
        val raw = listOf(
            MetadataSection(SectionType.TRACK, trackFields(track, fallbackYear)),
            MetadataSection(SectionType.COMMENT, commentFields(track)),
            MetadataSection(SectionType.TAGS, tagFields(track)),
            MetadataSection(SectionType.FILE, fileFields(track, channelLabel, downloadQuality, measuredBitrate)),
            MetadataSection(SectionType.IDENTIFIERS, identifierFields(track)),
            MetadataSection(SectionType.REPLAY_GAIN, replayGainFields(track)),
            MetadataSection(SectionType.ON_THIS_DEVICE, onDeviceFields(track, downloaded, boolLabel)),
        )
        // A section that ends up with no rows is removed entirely, and the surviving sections keep
        // the order of `raw`.
        return raw.filter { it.entries.isNotEmpty() }
    }

    /**
     * `fallbackYear` is used only when `originalReleaseYear` is null. A zero BPM or play count is
     * hidden, but a rating of 0 still shows as "0/5".
     */
    private fun trackFields(t: Track, fallbackYear: Int?) = toFields(
        TagField.TITLE to t.title,
        TagField.ARTIST to artistNames(t),
        TagField.ALBUM_ARTIST to albumArtistOf(t),
        TagField.COMPOSER to composerNames(t),
        TagField.ALBUM to t.album,
        TagField.TRACK to trackNumberText(t),
        TagField.YEAR to t.year?.toString(),
        TagField.ORIGINAL_DATE to (t.originalReleaseYear ?: fallbackYear)?.toString(),
        // Only label a single value as "Genre" — a multi-value set is rendered under "Genres".
        (if (GenreHelper.isMultiGenre(t.genresList)) TagField.GENRES else TagField.GENRE) to
            GenreHelper.joinGenres(t.genresList),
        TagField.DURATION to t.duration?.let(::formatDuration),
        TagField.BPM to t.bpm?.takeIf { it > 0 }?.toString(),
        TagField.RATING to t.userRating?.let { "$it/5" },
        TagField.PLAYS to t.playCount?.takeIf { it > 0 }?.toString(),
    )

    /**
     * This bypasses `toFields` so the entry can carry `isComment = true`.
     */
    private fun commentFields(t: Track): List<TagEntry> =
        t.comment?.takeIf { it.isNotBlank() }?.let { listOf(TagEntry(TagField.COMMENT, it, isComment = true)) }
            ?: emptyList()

    private fun tagFields(t: Track) = toFields(
        TagField.GROUPING to t.groupings.joinToString(", ").takeIf { it.isNotBlank() },
        TagField.MOODS to t.moods.joinToString(", ").takeIf { it.isNotBlank() },
    )

    /**
     * A lowercase suffix like "flac" shows as "FLAC", and `contentType` is used only when there is
     * no suffix.
     */
    private fun fileFields(
        t: Track,
        channelLabel: (Int) -> String?,
        downloadQuality: String?,
        measuredBitrate: Int?,
    ): List<TagEntry> = toFields(
        TagField.FORMAT to (t.suffix?.uppercase() ?: t.contentType),
        TagField.BITRATE to t.bitRate?.let { "$it kbps" },
        // Rendered only when set.
        TagField.DOWNLOAD_QUALITY to downloadQuality,
        // Omitted unless a positive measured bitrate is given.
        TagField.MEASURED_BITRATE to measuredBitrate?.takeIf { it > 0 }?.let { "$it kbps" },
        // null or non-positive sample rate => omit the row, so a stream with no reported rate
        // doesn't render an empty "Sample Rate" line.
        TagField.SAMPLE_RATE to t.samplingRate?.takeIf { it > 0 }?.let { "$it Hz" },
        // bitDepth == 0 means "not reported", so omit it like sample rate / channel count.
        TagField.BIT_DEPTH to t.bitDepth?.takeIf { it > 0 }?.let { "$it-bit" },
        // A channel count of 0 means "not reported" — omit it rather than rendering a bare
        // number a user can't interpret.
        TagField.CHANNELS to t.channelCount?.takeIf { it > 0 }?.let { n -> channelLabel(n) ?: n.toString() },
        TagField.SIZE to t.size?.let(::formatSize),
        TagField.PATH to t.path,
    )

    private fun identifierFields(t: Track): List<TagEntry> = toFields(
        TagField.MUSICBRAINZ to t.musicBrainzId,
        TagField.ISRC to joinNonBlank(t.isrc),
    )

    private fun replayGainFields(t: Track): List<TagEntry> = toFields(
        TagField.TRACK_GAIN to t.replayGainTrackDb?.let(::formatGainDb),
        TagField.ALBUM_GAIN to t.replayGainAlbumDb?.let(::formatGainDb),
        TagField.TRACK_PEAK to t.replayGainTrackPeak?.let(::formatPeak),
    )

    /**
     * Favourite gets a row only when starred, never a "No" row. A null `downloaded` omits the row,
     * while false renders `boolLabel(false)`.
     */
    private fun onDeviceFields(
        t: Track,
        downloaded: Boolean?,
        boolLabel: (Boolean) -> String,
    ): List<TagEntry> = toFields(
        TagField.FAVOURITE to if (t.isStarred) boolLabel(true) else null,
        TagField.DOWNLOADED to downloaded?.let(boolLabel),
    )

    /**
     * Pair order is display order. A null or blank value drops its row, so callers pass null
     * rather than an empty string to hide a field.
     */
    private fun toFields(vararg pairs: Pair<TagField, String?>): List<TagEntry> =
        pairs.mapNotNull { (field, value) ->
            value?.takeIf { it.isNotBlank() }?.let { TagEntry(field, it) }
        }

    private fun joinNonBlank(list: List<String>): String? =
        list.filter { it.isNotBlank() }.joinToString(", ").takeIf { it.isNotBlank() }

    // MARK: - Model invariants baked in by the builder

    /** Full credited artist set (all performers, not just the first); falls back to the single `artist` string. */
    private fun artistNames(track: Track): String? {
        val names = track.credits.map { it.name }.filter { it.isNotBlank() }
        // The else branch is the whole elvis expression, so one credit wins over `track.artist`,
        // and `track.artist` is used only when no non-blank credit exists.
        return if (names.size > 1) names.joinToString(", ") else names.firstOrNull() ?: track.artist
    }

    /** `albumArtist` unless it is blank; null suppresses the row entirely. */
    private fun albumArtistOf(track: Track): String? =
        track.albumArtist?.takeIf { it.isNotBlank() }

    /** Prefers the `displayComposer` string; falls back to joining `composers`. */
    private fun composerNames(track: Track): String? {
        // A non-blank `displayComposer` is returned as-is, even when `composers` is non-empty.
        track.displayComposer?.takeIf { it.isNotBlank() }?.let { return it }
        val names = track.composers.map { it.name }.filter { it.isNotBlank() }
        return names.joinToString(", ").takeIf { it.isNotBlank() }
    }

    /** Track number, with disc number appended when disc > 1. */
    private fun trackNumberText(track: Track): String? {
        val n = track.trackNumber ?: return null
        val d = track.discNumber
        // For example, track 7 on disc 2 gives "7 (disc 2)", while disc 1 or a null disc gives
        // just "7".
        return if (d != null && d > 1) "$n (disc $d)" else "$n"
    }

    // MARK: - Formatters

    /** "m:ss". */
    fun formatDuration(seconds: Int): String {
        // Hours are not split out, so 125 gives "2:05" and 3725 gives "62:05".
        val m = seconds / 60
        val s = seconds % 60
        return "%d:%02d".format(m, s)
    }

    private fun formatGainDb(db: Float): String = "%.2f dB".format(db)

    private fun formatPeak(peak: Float): String = "%.4f".format(peak)

    /** Byte-size branching: KB/MB/GB/TB, 0 decimals >= 100. */
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble() / 1024
        var unitIndex = 0
        // Scaling stops at TB, so 5 × 1024⁵ bytes renders as "5120 TB".
        while (value >= 1024 && unitIndex < units.lastIndex) {
            value /= 1024
            unitIndex++
        }
        // For example, 1536 bytes gives "1.5 KB" and 150 × 1024² bytes gives "150 MB".
        return if (value >= 100) "%.0f %s".format(value, units[unitIndex])
        else "%.1f %s".format(value, units[unitIndex])
    }
}
