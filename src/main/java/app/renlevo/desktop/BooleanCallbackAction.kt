/*
 * Invokes the stored callback with the Boolean fixed at construction.
 */
package app.renlevo.desktop

class BooleanCallbackAction(private val callback: (Boolean) -> Unit, private val value: Boolean) {
    suspend fun run() { callback(value) }
}
