package app.renlevo.android.model.dlna

import app.renlevo.android.model.dlna.soap.TransportInfo

/** The states of a renderer's AVTransport, as its `CurrentTransportState` names them. */
enum class TransportState {
    STOPPED,
    PLAYING,
    TRANSITIONING,
    PAUSED_PLAYBACK,
    PAUSED_RECORDING,
    RECORDING,
    NO_MEDIA_PRESENT;

    companion object {
        /** The state named [value]; null for a name the standard does not have (some vendors add their own). */
        fun of(value: String?): TransportState? = entries.firstOrNull { it.name == value?.trim() }

        /**
         * Whether the renderer holds a track it is playing, starting or paused on. A state of the
         * vendor's own counts as active, since the renderer answered with something other than
         * being idle.
         */
        fun isActive(info: TransportInfo): Boolean =
            when (of(info.state)) {
                PLAYING, TRANSITIONING, PAUSED_PLAYBACK, RECORDING, PAUSED_RECORDING, null -> true
                STOPPED, NO_MEDIA_PRESENT -> false
            }
    }
}
