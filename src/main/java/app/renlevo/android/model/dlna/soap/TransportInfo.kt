package app.renlevo.android.model.dlna.soap

import app.renlevo.android.model.dlna.TransportState

/** A renderer's answer to GetTransportInfo. */
data class TransportInfo(
    /** `CurrentTransportState` as sent, e.g. `PLAYING`. */
    val state: String,
    /** `CurrentTransportStatus`: `OK`, or `ERROR_OCCURRED` after a failure. */
    val status: String? = null,
    /** `CurrentSpeed`, normally `1`. */
    val speed: String? = null,
) {
    /** The state as a known [TransportState]; null for a vendor's own. */
    val transportState: TransportState? get() = TransportState.of(state)

    /** True when the renderer holds nothing it plays: stopped, or with no media at all. */
    val isStopped: Boolean
        get() = transportState == TransportState.STOPPED || transportState == TransportState.NO_MEDIA_PRESENT

    /** True when the renderer reports an error in its transport. */
    val hasError: Boolean get() = status?.trim() == "ERROR_OCCURRED"
}
