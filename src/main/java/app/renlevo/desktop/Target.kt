package app.renlevo.desktop

/**
 * What an action is aimed at: an album, artist or playlist by id, or a list of
 * tracks by id.
 */
sealed interface Target {
  /**
   * Data classes, so targets of the same kind with equal ids compare equal.
   */
  data class Album(val id: String) : Target
  data class Artist(val id: String) : Target
  data class Playlist(val id: String) : Target
  data class Tracks(val ids: List<String>) : Target
}
