/*
 * Defines the home screen's sections and, for each entry, derives which scrobble service it
 * depends on, whether it shows mixes, a setup note, a connect hint, a sorted shelf kind and a
 * subtitle. Every property is recomputed on each read by a when, and entries not listed in a
 * branch fall to else. mixKind returns source and connectHint is chosen by source, so changing
 * source's mapping changes both.
 */
package app.renlevo.desktop.scenes

/* ========================= Modeli ========================= */

enum class HomeSection(val displayTitle: String) {
    YEAR_IN_REVIEW("Year in Review"),
    HERO("Featured Banner"),
    QUICK_PLAY("Quick Play"),
    PLAYLISTS("Your Playlists"),
    MADE_FOR_YOU("Made for You"),
    RENLEVO_MIXES("RenleVo Mixes"),
    YOUR_LAST_FM("Your Last.fm"),
    YOUR_MIXES("Your Mixes"),
    YOUR_LISTEN_BRAINZ("Your ListenBrainz"),
    ON_THIS_DAY("On This Day"),
    BECAUSE_YOU_LISTENED("Because You Listened"),
    MOST_PLAYED("Most Played"),
    RECENTLY_PLAYED("Recently Played"),
    RECENTLY_ADDED("Recently Added"),
    NEW_RELEASES("New Releases"),
    RANDOM_PICKS("Random Picks"),
    FAVORITED("Favorited");

    /**
     * Only YOUR_MIXES starts hidden; every other entry is shown by default.
     */
    val isShownByDefault: Boolean get() = this != YOUR_MIXES

    val source: ScrobbleProvider
        get() = when (this) {
            // This branch gives the same NONE as else, so connectHint yields an empty string for
            // MADE_FOR_YOU.
            MADE_FOR_YOU -> ScrobbleProvider.NONE
            YOUR_LAST_FM -> ScrobbleProvider.LAST_FM
            YOUR_MIXES, YOUR_LISTEN_BRAINZ -> ScrobbleProvider.LISTEN_BRAINZ
            else -> ScrobbleProvider.NONE
        }

    // the service whose mixes the section shows; null for sections that show no mixes
    val mixKind: ScrobbleProvider?
        get() = when (this) {
            // Because this returns source, MADE_FOR_YOU and RENLEVO_MIXES get NONE rather than
            // null, and YOUR_MIXES gets LISTEN_BRAINZ. Null therefore means no mixes, while NONE
            // means mixes that need no connected service.
            MADE_FOR_YOU, RENLEVO_MIXES, YOUR_LAST_FM, YOUR_MIXES, YOUR_LISTEN_BRAINZ -> source
            else -> null
        }

    // short note about what the section needs
    val description: String?
        get() = when (this) {
            // Only six entries have a note; every other section returns null.
            MADE_FOR_YOU -> "Uses Last.fm when connected, otherwise your local play history."
            YOUR_LAST_FM -> "Needs Last.fm connected."
            YOUR_MIXES, YOUR_LISTEN_BRAINZ -> "Needs ListenBrainz connected."
            YEAR_IN_REVIEW -> "Only appears in November and December."
            RENLEVO_MIXES -> "Needs the free RenleVo Mixes plugin on your " +
                "Navidrome server: github.com/example-user/renlevo-mixes"
            NEW_RELEASES -> "Release dates come from MusicBrainz, for the " +
            "artists in your library, a few artists per launch."
            else -> null
        }

    // hint for connecting the section's source
    val connectHint: String
        get() = when (source) {
            ScrobbleProvider.LAST_FM -> "Connect Last.fm in Settings to use this."
            ScrobbleProvider.LISTEN_BRAINZ -> "Connect ListenBrainz in Settings to use this."
            // The when over the enum has no else, so adding a ScrobbleProvider value will not
            // compile until a branch is added here.
            ScrobbleProvider.NONE -> ""
        }

    // shelf kind for sections backed by a sorted list
    val sortType: ShelfKind?
        get() = when (this) {
            // Each of these five maps to the ShelfKind of the same name; all other sections return
            // null.
            MOST_PLAYED -> ShelfKind.MOST_PLAYED
            RECENTLY_PLAYED -> ShelfKind.RECENTLY_PLAYED
            RECENTLY_ADDED -> ShelfKind.RECENTLY_ADDED
            RANDOM_PICKS -> ShelfKind.RANDOM_PICKS
            FAVORITED -> ShelfKind.FAVORITED
            else -> null
        }

    // subtitle for sections that have one
    val subtitle: String?
        get() = when (this) {
            // Both subtitles repeat the entry's displayTitle text.
            ON_THIS_DAY -> "On This Day"
            BECAUSE_YOU_LISTENED -> "Because You Listened"
            else -> null
        }
}
