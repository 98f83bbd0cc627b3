package app.renlevo.android.model

import kotlinx.serialization.Serializable

/** The user's accent colour, as six hex digits (RRGGBB). */
@Serializable
data class AccentColor(val hex: String) {
    companion object {
        private val pattern = Regex("#?([0-9a-fA-F]{6})")

        /** The colour written as "#RRGGBB" or "RRGGBB"; null when it is not one. */
        fun fromHex(hex: String): AccentColor? =
            pattern.matchEntire(hex.trim())?.groupValues?.get(1)?.uppercase()?.let(::AccentColor)

        private fun channels(hex: String): List<Int> {
            val digits = hex.trim().removePrefix("#")
            return listOf(0, 2, 4).map { digits.substring(it, it + 2).toInt(16) }
        }

        /** True when dark text would be unreadable on it: its relative luminance is low. */
        fun isDark(hex: String): Boolean {
            val (r, g, b) = channels(hex).map { c ->
                val s = c / 255.0
                if (s <= 0.03928) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
            }
            return 0.2126 * r + 0.7152 * g + 0.0722 * b < 0.18
        }

        /**
         * The accent made fit to fill a selected control: very dark or very light accents are
         * moved toward the middle so both they and the text on them stay visible. Six hex digits.
         */
        fun adjustHex(hex: String): String {
            val rgb = channels(hex)
            val brightness = rgb.average()
            val shifted = when {
                brightness < 48 -> rgb.map { it + (255 - it) * 35 / 100 }
                brightness > 220 -> rgb.map { it * 80 / 100 }
                else -> rgb
            }
            return shifted.joinToString("") { "%02X".format(it.coerceIn(0, 255)) }
        }
    }
}
