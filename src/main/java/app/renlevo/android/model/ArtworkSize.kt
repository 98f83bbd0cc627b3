/*
 * Picks artwork dimensions for two modes: LARGE returns whatever large value the caller passes,
 * while COMPACT ignores it and uses a fixed width, height, icon or text size.
 */
package app.renlevo.android.model

enum class ArtworkSize {
  LARGE,
  COMPACT,
  ;

  fun cardWidth(large: Float): Float =
    when (this) {
      LARGE -> large
      COMPACT -> 104f
    }

  fun cardHeight(large: Float): Float =
    when (this) {
      LARGE -> large
      COMPACT -> 92f
    }

  fun iconSize(large: Float): Float =
    when (this) {
      LARGE -> large
      COMPACT -> 11f
    }

  fun textSize(large: Float): Float =
    when (this) {
      LARGE -> large
      COMPACT -> 10f
    }

  /** Scale of the Now Playing cover: compact artwork is drawn at 80 %. */
  val scale: Float
    get() = when (this) {
      LARGE -> 1f
      COMPACT -> 0.8f
    }

  companion object {
    /**
     * New code starts from LARGE.
     */
    val default = LARGE
  }
}
