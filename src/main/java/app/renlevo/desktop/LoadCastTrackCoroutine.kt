package app.renlevo.desktop

internal class LoadCastTrackCoroutine(private val appContext: AppContext) {
  suspend fun invokeWithKey(key: String): Boolean {
    // Returns false and leaves the queue untouched when no cast device matches key.
    return appContext.getCastService().findDevice(key)?.let { device ->
      appContext.applyQueueResult(device)
      return@let true
    } ?: false
  }
}
