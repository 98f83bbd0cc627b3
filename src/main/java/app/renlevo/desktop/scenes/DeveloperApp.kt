/*
 * Holds the display data for one catalog entry: descriptive text, an icon resource name, pricing
 * and a link.
 */
package app.renlevo.desktop.scenes

data class DesktopDeveloperApp(
    val name: String,
    val tagline: String,
    val iconResource: String,
    val paragraphs: List<String>,
    val highlights: List<String>,
    val platforms: String,
    val price: String,
    val ctaTitle: String,
    val url: String,
)
