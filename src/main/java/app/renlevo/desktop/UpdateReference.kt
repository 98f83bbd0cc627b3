/*
 * Wraps a FormState as a String function forwarding each argument to update.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.FormState

internal class UpdateReference(private val receiver: FormState) : (String) -> Unit {
    fun update2(it: String) {
        receiver.update(it)
    }

    override fun invoke(p1: String) {
        update2(p1)
    }
}
