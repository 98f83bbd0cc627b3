package app.renlevo.desktop.scenes

import app.renlevo.desktop.data.DesktopSettings

/**
 * Whether [section] currently shows on Home. Made for You, Your Last.fm, Your Mix and Your ListenBrainz
 * read their own toggles; every other section is shown unless its name is in [hiddenHomeSections] or
 * its source is in [hiddenSmartShelves].
 */
fun DesktopSettings.isSectionShown(section: HomeSection): Boolean = when (section) {
    // These four shelves read only their own flags, so hiddenHomeSections and hiddenSmartShelves
    // never hide them.
    HomeSection.MADE_FOR_YOU -> showMadeForYouShelf
    HomeSection.YOUR_LAST_FM -> showYourLastFmShelf
    HomeSection.YOUR_MIXES -> showYourMixesOnHome
    HomeSection.YOUR_LISTEN_BRAINZ -> showYourListenBrainzShelf
    else -> section.name !in hiddenHomeSections && (section.source == null || section.source.name !in hiddenSmartShelves)
}

/**
 * Returns a copy of this settings with [section] shown (`enabled = true`) or hidden (`enabled = false`).
 * The four toggled shelves write their own [DesktopSettings] booleans. Any other section is removed from
 * or added to [DesktopSettings.hiddenHomeSections] by name; when it is enabled, its source is also removed
 * from [DesktopSettings.hiddenSmartShelves].
 */
fun DesktopSettings.setSectionEnabled(section: HomeSection, enabled: Boolean): DesktopSettings = when (section) {
    HomeSection.MADE_FOR_YOU -> copy(showMadeForYouShelf = enabled)
    HomeSection.YOUR_MIXES -> copy(showYourMixesOnHome = enabled)
    HomeSection.YOUR_LISTEN_BRAINZ -> copy(showYourListenBrainzShelf = enabled)
    HomeSection.YOUR_LAST_FM -> copy(showYourLastFmShelf = enabled)
    else -> {
        val names = if (enabled) {
            // Removing a name that is not in the set returns the set unchanged, so enabling twice
            // is harmless.
            hiddenHomeSections - section.name
        } else {
            hiddenHomeSections + section.name
        }
        // Hiding adds only the name and leaves the source alone. Showing must also clear the
        // source, or isSectionShown would still return false.
        val sources = if (enabled && section.source != null) {
            hiddenSmartShelves - section.source.name
        } else {
            hiddenSmartShelves
        }
        copy(hiddenHomeSections = names, hiddenSmartShelves = sources)
    }
}
