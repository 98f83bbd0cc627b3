/*
 * Names the home sections; HomeSectionMapper gives six of them a SortOrder.
 */
package app.renlevo.android.model

enum class HomeSection {
  YEAR_IN_REVIEW,
  HERO,
  QUICK_PLAY,
  PLAYLISTS,
  MADE_FOR_YOU,
  RENLEVO_MIXES,
  YOUR_LASTFM,
  YOUR_MIXES,
  YOUR_LISTENBRAINZ,
  ON_THIS_DAY,
  BECAUSE_YOU_LISTENED,
  MOST_PLAYED,
  RECENTLY_PLAYED,
  RECENTLY_ADDED,
  NEW_RELEASES,
  RANDOM_PICKS,
  FAVORITED,
}
