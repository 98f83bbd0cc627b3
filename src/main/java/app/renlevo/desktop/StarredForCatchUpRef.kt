/*
 * Exposes AppContext's starred tracks for catch-up as a suspend function value.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

internal class StarredForCatchUpRef(private val receiver: AppContext) : suspend () -> List<Track> {
    override suspend fun invoke(): List<Track> {
        return receiver.starredForCatchUp()
    }
}
