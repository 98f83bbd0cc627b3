/*
 * A stateless function object that maps each PreferredEnrichmentSource to its display text by
 * calling the top-level enrichmentSourceLabel.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.PreferredEnrichmentSource

private object EnrichmentSourceLabelFunction : Function1<PreferredEnrichmentSource, kotlin.String> {
    fun label(source: PreferredEnrichmentSource): String = enrichmentSourceLabel(source)
    override fun invoke(p1: PreferredEnrichmentSource): String = label(p1)
}
