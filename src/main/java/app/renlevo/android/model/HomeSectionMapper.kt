/*
 * Maps each HomeSection to a SortOrder, or to null where no sort order applies.
 */
package app.renlevo.android.model

object HomeSectionMapper {
  fun toSortOrder(section: HomeSection): SortOrder? = when (section) {
    HomeSection.MOST_PLAYED -> SortOrder.MOST_PLAYED
    HomeSection.RECENTLY_PLAYED -> SortOrder.RECENTLY_PLAYED
    HomeSection.RECENTLY_ADDED -> SortOrder.RECENTLY_ADDED
    HomeSection.RANDOM_PICKS -> SortOrder.RANDOM
    HomeSection.FAVORITED -> SortOrder.STARRED
    HomeSection.NEW_RELEASES -> SortOrder.RELEASE_DATE
    // Listing every remaining entry instead of using else makes this when stop compiling when a
    // HomeSection is added.
    HomeSection.BECAUSE_YOU_LISTENED,
    HomeSection.HERO,
    HomeSection.QUICK_PLAY,
    HomeSection.ON_THIS_DAY,
    HomeSection.YEAR_IN_REVIEW,
    HomeSection.PLAYLISTS,
    HomeSection.MADE_FOR_YOU,
    HomeSection.RENLEVO_MIXES,
    HomeSection.YOUR_LASTFM,
    HomeSection.YOUR_LISTENBRAINZ,
    HomeSection.YOUR_MIXES,
    -> null
  }
}
