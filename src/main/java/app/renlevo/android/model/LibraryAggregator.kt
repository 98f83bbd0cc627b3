/*
 * Derives artist, album, genre and search views from a flat list of tracks by grouping the tracks
 * in memory. albumKey and albumArtistKey pick an identifier in the order id, then name, then a
 * fixed placeholder, so every track falls into some album and artist group. buildAlbum folds one
 * group of tracks into an Album. The public builders call each other on filtered subsets of
 * tracks, and nothing is cached, so each call regroups the list it is given.
 */
package app.renlevo.android.model

object LibraryAggregator {
    /**
     * Sorts by disc number with a missing disc counted as 1, then by track number with missing
     * numbers placed last, then by title ignoring case.
     */
    private val trackComparator =
        compareBy<Track>(::discNumberKey, ::trackNumberKey, ::titleKey)

    fun buildArtists(
        tracks: List<Track>,
        artistFacts: Map<String, ArtistFacts> = emptyMap(),
    ): List<Artist> {
        // Tracks with neither an album artist nor an artist name are dropped here. Duplicate keys
        // keep the first name seen. Facts are looked up by key first and then by display name.
        return tracks
            .mapNotNull { track ->
                albumArtistName(track)?.let { name ->
                    albumArtistKey(track) to name
                }
            }
            .distinctBy { (key, _) -> key }
            .map { (key, name) ->
                val facts = artistFacts[key] ?: artistFacts[name]
                Artist(
                    id = key,
                    name = name,
                    albumCount = albumIdsForArtist(tracks, key).size,
                    coverArtId = facts?.coverArtId,
                    sortName = facts?.sortName,
                )
            }
            .sortedBy { it.sortKey.lowercase() }
    }

    fun buildAlbums(tracks: List<Track>): List<Album> {
        // Tracks whose album id and album name are both blank share the single "unknown-album"
        // group.
        return tracks
            .groupBy(::albumKey)
            .mapNotNull { (key, albumTracks) -> buildAlbum(key, albumTracks) }
            .sortedBy { album -> album.name.lowercase() }
    }

    fun buildAlbumsSorted(
        tracks: List<Track>,
        category: AlbumCategory,
        count: Int,
    ): List<Album> {
        val albums = buildAlbums(tracks)
        val sorted = when (category) {
            AlbumCategory.RANDOM -> albums.shuffled()
            // Albums with no year use Int.MIN_VALUE, which sorts them after every dated album.
            AlbumCategory.NEWEST -> albums.sortedByDescending { it.year ?: Int.MIN_VALUE }
            // This only filters, so starred albums keep the name order that buildAlbums produced.
            AlbumCategory.STARRED -> albums.filter { it.starredAt != null }
            AlbumCategory.ALPHABETICAL_BY_ARTIST -> AlbumSort.ARTIST.sorted(albums)

            AlbumCategory.ALPHABETICAL_BY_ARTIST_YEAR -> AlbumOrdering.byArtistYear(albums)
            else -> albums
        }
        // take returns every album when count exceeds the list size, and it throws when count is
        // negative.
        return sorted.take(count)
    }

    fun buildAlbumWithTracks(tracks: List<Track>, albumId: String): AlbumWithTracks? {
        // albumId must equal the derived key, which may be an album id, an album name or the
        // placeholder.
        val albumTracks = tracks.filter { albumKey(it) == albumId }
        if (albumTracks.isEmpty()) {
            return null
        }

        val album = buildAlbum(albumId, albumTracks) ?: return null
        return AlbumWithTracks(
            album = album,
            tracks = albumTracks.sortedWith(trackComparator),
        )
    }

    fun buildArtistWithAlbums(
        tracks: List<Track>,
        artistId: String,
        artistFacts: Map<String, ArtistFacts>,
    ): ArtistWithAlbums? {
        // If no track matches the derived artist key, this falls back to a case-insensitive name
        // match. For example, "abba" matches a track whose artist is "ABBA".
        val artistTracks = tracks.filter { albumArtistKey(it) == artistId }.ifEmpty {
            tracks.filter {
                it.artist.equals(artistId, ignoreCase = true) ||
                    it.albumArtist.equals(artistId, ignoreCase = true)
            }
        }
        if (artistTracks.isEmpty()) {
            return null
        }

        // The subset can hold several album artists, and this takes whichever artist sorts first
        // by name.
        val artist = buildArtists(artistTracks, artistFacts).firstOrNull() ?: return null
        // missingYearKey is false for dated albums, so those sort first, newest to oldest, with
        // ties broken by name. Undated albums follow, ordered by name.
        val albums = buildAlbums(artistTracks)
            .sortedWith(
                compareBy<Album>(::missingYearKey, ::yearDescendingKey, ::albumNameKey),
            )
        return ArtistWithAlbums(artist = artist, albums = albums)
    }

    /**
     * Genres are counted per exact string, so "Rock" and "rock" stay separate entries.
     */
    fun buildGenres(tracks: List<Track>): List<Genre> {
        return tracks
            .mapNotNull { it.genre?.takeIf(String::isNotBlank) }
            .groupingBy { it }
            .eachCount()
            .map { (name, songCount) -> Genre(name = name, songCount = songCount) }
            .sortedBy { it.name.lowercase() }
    }

    fun buildSearchResults(tracks: List<Track>): SearchResults {
        // Artists come only from starred tracks. Albums are built from all tracks and kept when
        // any of their tracks is starred, because buildAlbum takes the first non-null starredAt.
        val starredTracks = tracks.filter { it.starredAt != null }
        return SearchResults(
            artists = buildArtists(starredTracks),
            albums = buildAlbums(tracks).filter { it.starredAt != null },
            tracks = starredTracks.sortedBy { it.title.lowercase() },
        )
    }

    private fun albumKey(track: Track): String {
        return track.albumId?.takeIf { it.isNotBlank() }
            ?: track.album?.takeIf { it.isNotBlank() }
            ?: "unknown-album"
    }

    private fun albumArtistName(track: Track): String? {
        return track.albumArtist?.takeIf { it.isNotBlank() }
            ?: track.artist?.takeIf { it.isNotBlank() }
    }

    private fun albumArtistKey(track: Track): String {
        return track.albumArtistId?.takeIf { it.isNotBlank() }
            ?: track.albumArtist?.takeIf { it.isNotBlank() }
            ?: track.artistId?.takeIf { it.isNotBlank() }
            ?: track.artist?.takeIf { it.isNotBlank() }
            ?: "unknown-artist"
    }

    private fun albumIdsForArtist(tracks: List<Track>, artistId: String): Set<String> {
        return tracks
            .filter { albumArtistKey(it) == artistId }
            .map(::albumKey)
            .toSet()
    }

    private fun buildAlbum(albumId: String, tracks: List<Track>): Album? {
        val first = tracks.firstOrNull() ?: return null
        val albumArtist = tracks.firstNotNullOfOrNull { it.albumArtist?.takeIf(String::isNotBlank) }
        // Without an album artist, the most frequent track artist names the album.
        val artistName = albumArtist
            ?: tracks
                .mapNotNull { it.artist?.takeIf(String::isNotBlank) }
                .groupingBy { it }
                .eachCount()
                .maxByOrNull { it.value }
                ?.key

        // The name is taken from the first track only. A blank album name falls back to that
        // track's title.
        val albumName = first.album?.takeIf(String::isNotBlank) ?: first.title
        // With an album artist but no album artist id, the artist's name serves as the id.
        // Otherwise the id comes from the first track by the chosen artist and can be null.
        val artistId = if (albumArtist != null) {
            tracks.firstNotNullOfOrNull { it.albumArtistId?.takeIf(String::isNotBlank) } ?: albumArtist
        } else {
            tracks.firstOrNull { it.artist == artistName }?.artistId
        }

        return Album(
            id = albumId,
            name = albumName,
            artist = artistName,
            artistId = artistId,
            coverArtId = tracks.firstNotNullOfOrNull { it.coverArtId },
            year = tracks.firstNotNullOfOrNull { it.year },
            genre = tracks.firstNotNullOfOrNull { it.genre },
            songCount = tracks.size,
            duration = tracks.sumOf { it.duration ?: 0 }.takeIf { it > 0 },
            playCount = tracks.mapNotNull { it.playCount }.maxOrNull(),
            starredAt = tracks.firstNotNullOfOrNull { it.starredAt },
        )
    }

    private fun missingYearKey(album: Album): Boolean = album.year == null

    /**
     * Negating the year makes later years sort first, so 2020 becomes -2020 and comes before
     * -1999.
     */
    private fun yearDescendingKey(album: Album): Int = -(album.year ?: 0)

    private fun albumNameKey(album: Album): String = album.name.lowercase()

    private fun discNumberKey(track: Track): Int = track.discNumber ?: 1

    private fun trackNumberKey(track: Track): Int = track.trackNumber ?: Int.MAX_VALUE

    private fun titleKey(track: Track): String = track.title.lowercase()
}
