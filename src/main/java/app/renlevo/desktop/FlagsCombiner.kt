/*
 * Merges a flag pair and an enabled flag into one triple, in the order first, second, enabled.
 */
package app.renlevo.desktop

internal class FlagsCombiner : suspend (
    Pair<Boolean, Boolean>,
    Boolean,
) -> Triple<Boolean, Boolean, Boolean> {
    override suspend fun invoke(
        pair: Pair<Boolean, Boolean>,
        enabled: Boolean,
    ): Triple<Boolean, Boolean, Boolean> {
        return Triple(pair.first, pair.second, enabled)
    }
}
