package app.renlevo.android.model

/**
 * The shelf's data: the [anchor] seed, the artist name the similar lookup
 * ran against ([anchorArtist]), and the similar [items].
 */
data class BecauseYouListenedShelf<C>(
    val anchor: SeedSong,
    val anchorArtist: String,
    val items: List<C>
)
