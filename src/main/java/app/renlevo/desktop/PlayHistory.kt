package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.data.RecordedPlayStore
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The play history Year in Review, Time Machine and the heatmap read: the plays recorded on this
 * device merged with the user's plays on Last.fm and ListenBrainz ([remote], asked for a time
 * range, either end open), one entry per track and minute, newest first.
 */
class PlayHistory(
    scope: CoroutineScope,
    private val local: RecordedPlayStore,
    private val remote: suspend (fromMs: Long?, toMs: Long?) -> List<EnrichedTrack>,
) {
    private val merger = MergePlaysLambda()
    private val fetched = MutableStateFlow<List<EnrichedTrack>>(emptyList())

    /** The merged history, newest first; the services' recent plays join it after [refresh]. */
    val plays: StateFlow<List<RecordedPlay>> =
        combine(local.plays, fetched) { recorded, enriched -> merger.merge(recorded, enriched) }
            .stateIn(scope, SharingStarted.Eagerly, local.plays.value)

    /** Fetches the user's recent plays from the services again. */
    suspend fun refresh() {
        fetched.value = remote(null, null)
    }

    /** The plays from the start of [from] to the end of [to] in [zone], asking the services for that span. */
    suspend fun between(from: LocalDate, to: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<RecordedPlay> {
        val start = from.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val recorded = local.plays.value.filter { it.playedAtMs in start until end }
        val enriched = remote(start, end - 1).filter { it.playedAtMs in start until end }
        return merger.merge(recorded, enriched)
    }

    /** One play per track from [from] to [to], the most played first (ties: the latest first). */
    suspend fun mostPlayedBetween(from: LocalDate, to: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<RecordedPlay> =
        between(from, to, zone)
            .groupBy { it.title.trim().lowercase() to it.artist.orEmpty().trim().lowercase() }
            .values
            .sortedByDescending { it.size }
            .map { it.first() }
}
