/*
 * Wraps a FormState as a no-argument function whose call runs its retry.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.FormState

internal class RetryReference(private val receiver: FormState) : () -> Unit {
    fun retry2() {
        receiver.retry()
    }

    override fun invoke() {
        retry2()
    }
}
