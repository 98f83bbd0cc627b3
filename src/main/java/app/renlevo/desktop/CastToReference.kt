/*
 * Wraps context.castTo as a (CastDevice) -> Unit callback; invoke forwards each device to
 * applyCastTo.
 */
package app.renlevo.desktop

import app.renlevo.android.api.cast.CastDevice

internal class CastToReference(
    private val context: AppContext,
) : (CastDevice) -> Unit {
    fun applyCastTo(device: CastDevice) =
        context.castTo(device)

    override fun invoke(value: CastDevice) = applyCastTo(value)
}
