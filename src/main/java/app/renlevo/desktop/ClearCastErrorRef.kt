/*
 * Wraps an AppState as a no-argument function, so that calling the function clears that state's
 * cast error.
 */
package app.renlevo.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AppState::clearCastError.
internal class ClearCastErrorRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, AppState::class.java, "clearCastError", "clearCastError()V", 0),
    Function0<Any?> {

    /**
     * The receiver must be an AppState, or the cast throws ClassCastException.
     */
    fun invokeClearCast() {
        (receiver as AppState).clearCastError()
    }

    override fun invoke() {
        invokeClearCast()
    }
}
