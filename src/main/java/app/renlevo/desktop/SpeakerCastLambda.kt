package app.renlevo.desktop

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.api.cast.CastSpeakerApi
import app.renlevo.android.api.cast.SavedSpeaker

/**
 * Formats the saved speakers for the given cast device; null when there is no device.
 */
internal class SpeakerCastLambda : suspend (CastDevice?, List<SavedSpeaker>) -> String? {
    /**
     * A null device returns null without formatting; an empty speaker list is still formatted.
     */
    override suspend fun invoke(device: CastDevice?, speakers: List<SavedSpeaker>): String? =
        device?.let { CastSpeakerApi.formatSpeakers(it.udn, it.name, speakers) }
}
