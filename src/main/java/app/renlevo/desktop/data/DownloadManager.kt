package app.renlevo.desktop.data

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackListHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class DownloadManager {
    /** Downloads a batch of tracks concurrently and returns how many succeeded. */
    inner class DownloadBatchCoroutine(private val pendingTracks: List<Track>) {
        suspend fun runBatch(scope: CoroutineScope): Int {
            val tracks = TrackListHelper.normalize(pendingTracks)
            // Nothing left after normalizing: no folder check, no status change, zero returned.
            if (tracks.isEmpty()) return 0
            if (!canWrite()) {
                System.err.println("[RenleVo] batch refused: download folder not available")
                return 0
            }
            val batch = relinkAlbums(tracks)
            val ok = tracks
                .map { track ->
                    scope.async {
                        // Checked before starting; a cancelled or shut-down track counts as not
                        // downloaded and gets no failure entry.
                        if (isShutdown || track.id in cancelledIds) return@async false
                        val done = downloadTrack(track)
                        // Cancelled mid-download: the result is discarded, with no failure entry
                        // and no finishTrack call.
                        if (track.id in cancelledIds) {
                            false
                        } else {
                            if (!done) {
                                batch.setFailure(track.title)
                            }
                            finishTrack(track, done)
                            done
                        }
                    }
                }
                .awaitAll()
                .count { it }
            // Runs only after every track has finished, so the count is final.
            updateBatchStatus(batch, tracks, ok)
            clearPause()
            val downloaded = endBatch(batch)
            // Regroups only when no other download is still in progress and endBatch reports a
            // download.
            if (inProgressIds.value.isEmpty() && downloaded) {
                groupByAlbum(false)
            }
            acquireSlots()
            return ok
        }
    }

    /** Orders download records by download time, oldest first. */
    class DownloadedAtComparator : Comparator<DownloadRecord> {
        override fun compare(a: DownloadRecord, b: DownloadRecord): Int =
            compareValues(a.downloadedAtMs, b.downloadedAtMs)
    }
}
