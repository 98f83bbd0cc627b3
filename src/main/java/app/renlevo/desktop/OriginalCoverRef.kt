/*
 * Exposes the app state's cover-bytes lookup for an artwork URI as a suspend function.
 */
package app.renlevo.desktop

internal class OriginalCoverRef(
    receiver: AppState,
) {

    val call: suspend (String) -> ByteArray? = { artworkUri -> receiver.originalCoverBytes(artworkUri) }
}
