package app.renlevo.desktop.scenes

import app.renlevo.android.model.PreferredEnrichmentSource

/** The name a music-data source is shown by, as in the "Similar artists from" setting. */
fun enrichmentSourceLabel(source: PreferredEnrichmentSource): String = when (source) {
    PreferredEnrichmentSource.BEST_AVAILABLE -> "Best available"
    PreferredEnrichmentSource.LAST_FM -> "Last.fm"
    PreferredEnrichmentSource.LISTENBRAINZ -> "ListenBrainz"
}
