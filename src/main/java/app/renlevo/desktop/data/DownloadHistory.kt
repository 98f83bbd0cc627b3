package app.renlevo.desktop.data

import app.renlevo.android.model.Track
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** How a download batch ended. */
enum class DownloadStatus { COMPLETED, FAILED, CANCELED }

/** Finished download batches of this session, newest first. */
class DownloadHistory {
    /** One finished batch: [done] and [failed] of [total] tracks. */
    data class Entry(
        val id: String,
        val title: String,
        val status: DownloadStatus,
        val total: Int,
        val done: Int,
        val failed: Int,
        val coverArtId: String?,
        val tracks: List<Track>,
        /** Why the batch failed, when known. */
        val errorDetail: String?,
        /** When the batch ended, epoch milliseconds. */
        val updatedAt: Long,
    ) {
        val isFailed: Boolean get() = status == DownloadStatus.FAILED

        /** For example "12 tracks", "3 of 12 failed" or "Canceled". */
        val statusText: String
            get() = when (status) {
                DownloadStatus.COMPLETED -> if (total == 1) "1 track" else "$total tracks"
                DownloadStatus.FAILED -> "$failed of $total failed"
                DownloadStatus.CANCELED -> "Canceled"
            }
    }

    private val state = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = state.asStateFlow()

    /** Records a batch that ended; [failure] is kept as the entry's error detail. */
    @Synchronized
    fun finish(
        title: String,
        status: DownloadStatus,
        total: Int,
        done: Int,
        failed: Int,
        coverArtId: String?,
        tracks: List<Track>,
        failure: String?,
    ) {
        val entry = Entry(
            UUID.randomUUID().toString(), title, status, total, done, failed, coverArtId, tracks, failure,
            System.currentTimeMillis(),
        )
        state.value = listOf(entry) + state.value
    }

    @Synchronized
    fun clear() {
        state.value = emptyList()
    }
}
