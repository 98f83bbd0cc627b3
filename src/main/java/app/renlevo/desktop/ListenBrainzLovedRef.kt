package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichedItem

/**
 * Exposes listenBrainzLovedForCatchUp as a suspend function value with no arguments.
 */
internal class ListenBrainzLovedRef(private val receiver: AppContext) : suspend () -> List<EnrichedItem> {
    override suspend fun invoke(): List<EnrichedItem> {
        return receiver.listenBrainzLovedForCatchUp()
    }
}
