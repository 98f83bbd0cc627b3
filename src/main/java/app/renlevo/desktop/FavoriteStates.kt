package app.renlevo.desktop

import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.FavoriteRules
import app.renlevo.android.api.PendingFavorite
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Artist
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track

/**
 * Pure helpers that combine search results with pending favorite actions
 * to decide starred state and to merge favorites into search results.
 */
object FavoriteStates {

    /**
     * itemId → starred for the pending favorite actions of [kind].
     */
    fun starredMap(kind: FavoriteKind, pending: List<PendingFavorite>): Map<String, Boolean> =
        pending.filter { it.kind == kind }.associate { it.itemId to it.starred }

    /**
     * Base state built from the IDs of [results] (or the empty state), with the
     * pending favorite state of [kind] applied on top as an override.
     */
    fun mergeState(kind: FavoriteKind, results: SearchResults?, pending: List<PendingFavorite>): AlbumFilter =
        (results?.let { AlbumFilter.fromIds(idsFor(kind, it)) } ?: AlbumFilter.empty())
            .copy(starredOverride = starredMap(kind, pending))

    fun isTrackStarred(track: Track, results: SearchResults?, pending: List<PendingFavorite>): Boolean {
        // With several pending entries for one id, associate keeps the last one.
        val starred = starredMap(FavoriteKind.SONG, pending)[track.id]
        return FavoriteRules.resolve(
            starred, results != null, (results?.tracks ?: emptyList()).any { it.id == track.id }, track.isStarred,
        )
    }

    fun isAlbumStarred(album: Album, results: SearchResults?, pending: List<PendingFavorite>): Boolean {
        val starred = starredMap(FavoriteKind.ALBUM, pending)[album.id]
        // With results, membership in results.albums is the base state; without results, the
        // album's own flag is.
        return FavoriteRules.resolveBasic(starred, results?.albums?.any { it.id == album.id } ?: album.isStarred)
    }

    fun isArtistStarred(artist: Artist, results: SearchResults?, pending: List<PendingFavorite>): Boolean {
        val starred = starredMap(FavoriteKind.ARTIST, pending)[artist.id]
        return FavoriteRules.resolveBasic(starred, results?.artists?.any { it.id == artist.id } ?: artist.isStarred)
    }

    /**
     * Tracks: in-result ones whose id is in the merged id set, then ones from [stash]
     * in that set that were not in the result. Albums/artists: in-result ones that
     * resolve as starred, then ones from [stash] not in the result whose pending
     * state is starred == true. Result order is kept, stash-only items follow.
     */
    fun mergeResults(
        results: SearchResults,
        pendingStars: List<PendingFavorite>,
        pendingAlbumStars: List<PendingFavorite>,
        stash: SearchResults?,
    ): SearchResults {
        // Result track ids are combined with both pending lists to get the kept id set.
        val ids = FavoriteRules.mergeIds(
            results.tracks.map { it.id }.toSet(),
            pendingStars,
            pendingAlbumStars,
        )
        val inTrackIds = results.tracks.map { it.id }.toSet()
        // Stash tracks already in the result are skipped so none appear twice.
        val tracks = results.tracks.filter { it.id in ids } +
            (stash?.tracks ?: emptyList()).filter { it.id in ids && it.id !in inTrackIds }

        val albumMap = starredMap(FavoriteKind.ALBUM, pendingAlbumStars)
        val inAlbumIds = results.albums.map { it.id }.toSet()
        // Being in the result counts as starred, so only a pending override can drop an album.
        val albums = results.albums.filter { FavoriteRules.resolveBasic(albumMap[it.id], true) } +
            (stash?.albums ?: emptyList()).filter {
                // A stash-only album needs an explicit pending true; no entry or false leaves it
                // out.
                it.id !in inAlbumIds && albumMap[it.id] == true
            }

        // Artist overrides come from pendingAlbumStars, filtered to the ARTIST kind.
        val artistMap = starredMap(FavoriteKind.ARTIST, pendingAlbumStars)
        val inArtistIds = results.artists.map { it.id }.toSet()
        val artists = results.artists.filter { FavoriteRules.resolveBasic(artistMap[it.id], true) } +
            (stash?.artists ?: emptyList()).filter {
                it.id !in inArtistIds && artistMap[it.id] == true
            }

        // The constructor takes artists, albums, tracks in that order.
        return SearchResults(artists, albums, tracks)
    }

    private fun idsFor(kind: FavoriteKind, results: SearchResults): Set<String> = when (kind) {
        FavoriteKind.SONG -> results.tracks.map { it.id }.toSet()
        FavoriteKind.ALBUM -> results.albums.map { it.id }.toSet()
        FavoriteKind.ARTIST -> results.artists.map { it.id }.toSet()
    }
}
