package app.renlevo.desktop.data

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackIdSets

/** Set of the track ids of the given download records. */
fun collectTrackIds(records: List<DownloadRecord>): Set<String> =
    records.map { it.trackId }.let(TrackIdSets::idSetOf)

/** Builds a track from a stored download record; the file extension becomes the suffix. */
fun toTrack(record: DownloadRecord): Track = Track(
    id = record.trackId,
    title = record.title,
    artist = record.artist,
    album = record.album,
    albumId = record.albumId,
    artistId = record.artistId,
    coverArtId = record.coverArtId,
    duration = record.duration,
    albumArtist = record.albumArtist,
    albumArtistId = record.albumArtistId,
    year = record.year,
    trackNumber = record.trackNumber,
    discNumber = record.discNumber,
    genre = record.genre,
    genres = record.genres,
    explicitStatus = record.explicitStatus,
    replayGainTrackDb = record.replayGainTrackDb,
    replayGainAlbumDb = record.replayGainAlbumDb,
    replayGainTrackPeak = record.replayGainTrackPeak,
    suffix = record.fileName.substringAfterLast('.', "").lowercase().ifEmpty { null }
)
