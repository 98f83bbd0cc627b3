package app.renlevo.desktop.librarydoctor

import java.text.Normalizer as TextNormalizer

/** How tag values are compared: what differs only in spacing, Unicode form or leading zeros is equal. */
object Normalizer {
    private val spaces = Regex("\\s+")
    private val digits = Regex("^\\d+$")
    private val leadingNumber = Regex("^\\s*(\\d+)")

    /** The value trimmed, inner spaces collapsed, in NFC, leading zeros of a number dropped; blank is null. */
    fun normalize(value: String?): String? {
        val text = value?.let { TextNormalizer.normalize(it, TextNormalizer.Form.NFC) }
            ?.trim()?.replace(spaces, " ")
            ?.takeIf { it.isNotEmpty() } ?: return null
        return if (digits.matches(text)) text.trimStart('0').ifEmpty { "0" } else text
    }

    /** The number a track or disc value starts with: "3", "03" and "3/12" are 3; null without one. */
    fun parseNumber(value: String): Int? = leadingNumber.find(value)?.groupValues?.get(1)?.toIntOrNull()
}
