/*
 * Wraps AppContext's loved-track lookup for catch-up as a suspend function value, so callers need
 * no AppContext reference.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.LovedTrack

internal class ListenBrainzLovedRef(private val receiver: AppContext) : suspend () -> List<LovedTrack> {
    override suspend fun invoke(): List<LovedTrack> {
        return receiver.listenBrainzLovedForCatchUp()
    }
}
