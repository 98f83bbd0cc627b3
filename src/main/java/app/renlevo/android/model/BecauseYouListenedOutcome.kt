package app.renlevo.android.model

/**
 * Outcome of building the "Because you listened to X" shelf: either a
 * [shelf], or a non-null [hiddenReason] meaning the section is omitted.
 */
data class BecauseYouListenedOutcome<C>(
    val shelf: BecauseYouListenedShelf<C>?,
    val hiddenReason: SectionBadge?
)
