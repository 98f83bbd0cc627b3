package app.renlevo.android.model

// How playback reacts when another app takes audio focus: lower the volume or pause.
enum class DuckBehavior {
  /**
   * Declaration order fixes each constant's ordinal.
   */
  DUCK,
  PAUSE;

  companion object {
    private val default = PAUSE
  }
}
