/*
 * A non-null result from saveList replaces the current artistState value.
 */
package app.renlevo.desktop

internal suspend fun refreshList(context: AppContext, id: String, name: String) {
    context.savedQueueFile().saveList(context.artistState.value, id, name)?.let { context.artistState.value = it }
}
