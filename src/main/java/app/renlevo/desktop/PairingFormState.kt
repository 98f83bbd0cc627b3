package app.renlevo.desktop

import app.renlevo.android.model.HeaderListOps

/**
 * State of the pairing form.
 */
data class PairingFormState(
    val serverUrl: String = "",
    val localUrl: String = "",
    val username: String = "",
    val password: String = "",
    val usesApiKey: Boolean = false,
    val apiKey: String = "",
    val serverAdvertisesApiKeys: Boolean = false,
    val customHeaders: List<HeaderRow> = emptyList(),
    val clientCertificatePath: String? = null,
    val clientCertificatePassword: String = "",
    val clientCertificateError: String? = null,
) {
    data class HeaderRow(
        val key: String = "",
        val value: String = "",
        val id: Long = HeaderListOps.nextId(),
    )

    /**
     * Blank keys are dropped and keys trimmed while values stay as typed; duplicate trimmed keys
     * keep the later row.
     */
    fun toHeadersMap(): Map<String, String> =
        customHeaders
            .filter { it.key.isNotBlank() }
            .associate { it.key.trim() to it.value }
}
