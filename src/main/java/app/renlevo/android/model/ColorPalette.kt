package app.renlevo.android.model

/**
 * What a page toned after its cover needs to know of the cover: its average colour (ARGB) and
 * how bright it is, 0 (black) to 1 (white).
 */
data class ColorPalette(val average: Int, val luminance: Double) {
    companion object {
        /**
         * Whether a page over cover [palette] reads best dark: when the cover is darker than
         * [threshold]. Without a palette (not loaded yet) the page keeps [isDark].
         */
        fun prefersDark(palette: ColorPalette?, isDark: Boolean, threshold: Double): Boolean =
            palette?.let { it.luminance < threshold } ?: isDark

        /** Relative luminance of an sRGB colour (the WCAG formula). */
        fun luminanceOf(argb: Int): Double {
            fun channel(value: Int): Double {
                val c = value / 255.0
                return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
            }
            return 0.2126 * channel(argb shr 16 and 0xFF) + 0.7152 * channel(argb shr 8 and 0xFF) + 0.0722 * channel(argb and 0xFF)
        }
    }
}

/** Palettes by album (or cover) id, so each cover is measured once. */
class PaletteCache {
    private val palettes = java.util.concurrent.ConcurrentHashMap<String, ColorPalette>()

    /**
     * The palette of [id] measured before; else, when the [knownLuminance] is given (the server or
     * an earlier session measured it), a palette of that brightness; else null.
     */
    fun get(id: String, knownLuminance: Double?): ColorPalette? =
        palettes[id] ?: knownLuminance?.let { ColorPalette(0, it) }

    /**
     * Measures the ARGB [pixels] of a [width] × [height] cover (every pixel of a small one, an
     * even sample of about 4,096 of a large one), keeps the result for [id] and returns it; a
     * [knownLuminance] is taken over the measured one. Null for no pixels.
     */
    fun extract(pixels: IntArray, width: Int, height: Int, id: String, knownLuminance: Double?): ColorPalette? {
        val count = minOf(pixels.size, width * height)
        if (count <= 0) return null
        val step = maxOf(1, count / 4096)
        var r = 0L
        var g = 0L
        var b = 0L
        var n = 0L
        var i = 0
        while (i < count) {
            val p = pixels[i]
            r += p shr 16 and 0xFF
            g += p shr 8 and 0xFF
            b += p and 0xFF
            n++
            i += step
        }
        val average = (0xFF shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
        val palette = ColorPalette(average, knownLuminance ?: ColorPalette.luminanceOf(average))
        palettes[id] = palette
        return palette
    }
}
