/*
 * Looks up a cast device by key and casts to it, returning true, or false when no device matches.
 */
package app.renlevo.desktop

internal class LoadCastTrackCoroutine(private val appContext: AppContext) {
  suspend fun invokeWithKey(key: String): Boolean {
    return appContext.castService.findDevice(key)?.let { device ->
      appContext.castTo(device)
      return@let true
    } ?: false
  }
}
