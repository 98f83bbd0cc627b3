/*
 * Holds the app's text styles as one object: sixteen base vals, from displayLarge down to
 * tinyText, set size, line height and sometimes weight. Every later member either returns one of
 * them unchanged or a copy with its weight, letter spacing, font family or size changed, so
 * editing a base style changes every name built on it. Val aliases read the base styles while the
 * object initializes, so the base styles have to stay declared above them. Functions that call
 * copy build a new TextStyle on each call, while a val keeps one instance.
 */
package app.renlevo.desktop

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The same object as [Typography]; many screens use this name. */
typealias AppTypography = Typography

/**
 * The app's text styles. They carry size, weight and line height only; screens pass the colour,
 * so one style serves every palette. Members are plain values (no composition needed), and the
 * ones screens call as functions are functions.
 */
object Typography {
    // The scale: every other style below is one of these under a screen's own name.
    val displayLarge = TextStyle(fontSize = 34.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold)
    /**
     * The base of display(), which enlarges it to 28/34sp and keeps it Bold.
     */
    val displaySmall = TextStyle(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold)
    /**
     * headlineSmall and titleLarge hold equal values but are separate vals. headline() returns the
     * first, while heading and iconStyle() return the second, so either group can change alone.
     */
    val headlineSmall = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
    val titleLarge = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
    val title = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
    val titleMedium = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
    val titleSmall = TextStyle(fontSize = 14.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold)
    val bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 21.sp)
    val body = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)
    val label = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
    val labelLarge = TextStyle(fontSize = 14.sp, lineHeight = 19.sp, fontWeight = FontWeight.Medium)
    /**
     * The base of sectionLabel(), header() and badge, each a copy at 11sp that changes one
     * property.
     */
    val labelSmall = TextStyle(fontSize = 11.sp, lineHeight = 15.sp, fontWeight = FontWeight.Medium)
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val footnote = TextStyle(fontSize = 11.sp, lineHeight = 15.sp)
    val tinyText = TextStyle(fontSize = 10.sp, lineHeight = 13.sp)

    /** [body] at [weight] (100..900). */
    fun weighted(weight: Int): TextStyle = body.copy(fontWeight = FontWeight(weight))

    // Display and headings.
    fun display(): TextStyle = displaySmall.copy(fontSize = 28.sp, lineHeight = 34.sp)
    fun headline(): TextStyle = headlineSmall
    val heading = titleLarge
    val subheadline = titleSmall
    val emptyTitle = titleMedium
    val RichUiTitle = titleMedium

    // Titles.
    fun titleStyle(): TextStyle = title
    fun sectionLabel(): TextStyle = labelSmall.copy(letterSpacing = 0.6.sp)
    fun sectionTitle(): TextStyle = titleSmall
    fun cardTitle(): TextStyle = titleSmall
    fun headerStyle(): TextStyle = titleSmall
    /**
     * header() is labelSmall at SemiBold, 11sp, while headerStyle() above is titleSmall at 14sp;
     * the names are alike but the sizes are not.
     */
    fun header(): TextStyle = labelSmall.copy(fontWeight = FontWeight.SemiBold)
    /**
     * rowTitle, itemTitle and nameStyle are equal but separate instances, each copied once during
     * initialization.
     */
    val rowTitle = body.copy(fontWeight = FontWeight.Medium)
    fun rowLabel(): TextStyle = body
    val itemTitle = body.copy(fontWeight = FontWeight.Medium)
    val nameStyle = body.copy(fontWeight = FontWeight.Medium)
    fun primaryStyle(): TextStyle = body.copy(fontWeight = FontWeight.Medium)
    fun primaryText(): TextStyle = body.copy(fontWeight = FontWeight.Medium)
    fun rowText(): TextStyle = body
    fun rowTextEmphasis(): TextStyle = body.copy(fontWeight = FontWeight.SemiBold)
    fun menuItemStyle(): TextStyle = body

    // Body text.
    val bodyMd = body
    /**
     * bodyMd and bodyMedium are body itself, with no weight set.
     */
    val bodyMedium = body
    fun bodyStyle(): TextStyle = body
    fun bodyStrong(): TextStyle = body.copy(fontWeight = FontWeight.SemiBold)
    val description = body
    fun tableText(): TextStyle = body
    /**
     * Sets only Medium weight; callers add any colour or underline.
     */
    fun linkStyle(): TextStyle = body.copy(fontWeight = FontWeight.Medium)
    fun warningStyle(): TextStyle = body.copy(fontWeight = FontWeight.Medium)

    // Secondary and small text.
    val subtitle = bodySmall
    fun subtitleStyle(): TextStyle = bodySmall
    fun cardSubtitle(): TextStyle = bodySmall
    fun rowSubtitle(): TextStyle = bodySmall
    val itemSubtitle = bodySmall
    fun secondaryStyle(): TextStyle = bodySmall
    fun secondaryText(): TextStyle = bodySmall
    val detailStyle = bodySmall
    fun helperText(): TextStyle = bodySmall
    fun hint(): TextStyle = bodySmall
    /**
     * caption is 12sp like bodySmall but has a 16sp line height instead of 17sp.
     */
    fun captionStyle(): TextStyle = caption
    fun footerStyle(): TextStyle = caption
    val note = caption
    fun noteStyle(): TextStyle = caption
    val RichUiMeta = caption
    val badge = labelSmall.copy(fontWeight = FontWeight.SemiBold)

    // Labels and buttons.
    fun labelStyle(): TextStyle = label
    val labelEmphasized = label.copy(fontWeight = FontWeight.SemiBold)
    fun button(): TextStyle = labelLarge

    // Figures and symbols.
    fun numberStyle(): TextStyle = body.copy(fontFamily = FontFamily.Monospace)
    fun glyph(): TextStyle = caption
    fun iconStyle(): TextStyle = titleLarge
}
