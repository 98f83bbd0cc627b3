package app.renlevo.desktop.rockbox

import kotlinx.serialization.Serializable

/** The plays already submitted to the server, by [TextNormalizer.normalizedKey], newest first. */
@Serializable
data class SubmittedKeys(val keys: List<String> = emptyList())
