/*
 * Checks the entered address with validate, then clears the adding flag. On success it empties the
 * address; otherwise it sets the not-found flag.
 */
package app.renlevo.desktop.scenes

internal suspend fun runSuspend(
    validate: suspend (String) -> Boolean,
    address: androidx.compose.runtime.MutableState<String>,
    adding: androidx.compose.runtime.MutableState<Boolean>,
    notFound: androidx.compose.runtime.MutableState<Boolean>,
) {
    val ok = validate(address.value)
    adding.value = false
    if (ok) {
        address.value = ""
    } else {
        notFound.value = true
    }
}
