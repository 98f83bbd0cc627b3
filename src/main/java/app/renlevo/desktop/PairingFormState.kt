/*
 * Holds the pairing form's fields as an immutable value. Custom headers are kept as entries with
 * ids and are turned into a plain map on request.
 */
package app.renlevo.desktop

import app.renlevo.android.model.HeaderListOps

/**
 * State of the pairing form.
 */
data class PairingFormState(
    val serverUrl: String = "",
    val alternateUrl: String = "",
    val username: String = "",
    val password: String = "",
    val useApiKey: Boolean = false,
    val apiKey: String = "",
    val serverAdvertisesApiKeys: Boolean = false,
    val customHeaders: List<HeaderEntry> = emptyList(),
    val certificatePath: String? = null,
    val certificatePassword: String = "",
    val clientCertificateError: String? = null,
) {
    /**
     * When no id is passed, the default comes from HeaderListOps.nextId() at construction.
     */
    data class HeaderEntry(
        val key: String = "",
        val value: String = "",
        val id: Long = HeaderListOps.nextId(),
    )

    /**
     * Blank keys are dropped and keys are trimmed, but values are not. For duplicate trimmed keys
     * the later entry wins: " X"→"a" then "X"→"b" gives X=b.
     */
    fun toHeadersMap(): Map<String, String> =
        customHeaders
            .filter { it.key.isNotBlank() }
            .associate { it.key.trim() to it.value }
}
