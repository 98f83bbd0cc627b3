/*
 * Holds the app's spacing as Dp constants: a scale of 2, 4, 8, 12, 16, 24, 32 and 48 dp, then many
 * names that each resolve to one step of it, so screens that use different names still share
 * values. Object properties initialise top to bottom, so every alias must stay below the step it
 * reads. The nested Dimens has its own literal scale and a few sizes off it, so editing a Spacing
 * step leaves Dimens unchanged.
 */
package app.renlevo.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The same object as [Spacing.Dimens]; most screens use this name. */
typealias Dimens = Spacing.Dimens

/**
 * Gaps and paddings. Values are plain (no composition needed), so top-level initialisers and
 * default parameter values can read them; the ones screens call as functions are functions.
 * Synonyms name the same step of the scale.
 */
object Spacing {
    // The scale.
    val xxs: Dp = 2.dp
    val xs: Dp = 4.dp
    val small: Dp = 8.dp
    val medium: Dp = 12.dp
    val large: Dp = 16.dp
    val extraLarge: Dp = 24.dp
    val xxl: Dp = 32.dp
    val xxxLarge: Dp = 48.dp

    // The scale under shorter and longer names.
    val extraSmall: Dp = xs
    val s: Dp = small
    val sm: Dp = small
    val md: Dp = medium
    val l: Dp = large
    val lg: Dp = large
    val xl: Dp = extraLarge
    val xLarge: Dp = extraLarge
    val xxLarge: Dp = xxl
    val spacing: Dp = small
    val spacingSmall: Dp = small
    val smallSpacing: Dp = small
    val spacingMedium: Dp = medium
    val mediumSpacing: Dp = medium
    /**
     * The function forms return the same step as the values on every call, but callers write them
     * with parentheses, so turning one into a val, or a val into a function, changes every call
     * site.
     */
    fun spacingLarge(): Dp = large
    fun largeSpacing(): Dp = large
    fun spacingExtraLarge(): Dp = extraLarge

    // Gaps between neighbours.
    val gapTiny: Dp = xxs
    val gapSmall: Dp = xs
    val gap: Dp = small
    val gapMedium: Dp = medium
    val lineGap: Dp = xxs
    fun textGap(): Dp = xs
    fun captionSpacing(): Dp = xs
    fun headingGap(): Dp = small
    /**
     * rowSpacing() is 4 dp while rowGap just below is 8 dp, so the two names are not
     * interchangeable.
     */
    fun rowSpacing(): Dp = xs
    val rowGap: Dp = small
    val innerSpacing: Dp = small
    val itemSpacing: Dp = small
    /**
     * itemGap() is 12 dp while itemSpacing above is 8 dp.
     */
    fun itemGap(): Dp = medium
    fun cellGap(): Dp = medium
    fun blockSpacing(): Dp = large
    val sectionGap: Dp = extraLarge
    fun sectionSpacing(): Dp = extraLarge
    val wideSectionGap: Dp = xxl

    // Padding inside rows, cards and menus.
    fun unitSize(): Dp = xs
    fun vertical(): Dp = small
    fun horizontal(): Dp = medium
    fun rowPadding(): Dp = small
    fun rowStart(): Dp = medium
    fun rowEnd(): Dp = small
    fun rowHorizontal(): Dp = medium
    val rowHorizontalPadding: Dp = medium
    val edgePadding: Dp = medium
    val itemPadding: Dp = medium
    fun inner(): Dp = medium
    fun inset(): Dp = medium
    fun cardPadding(): Dp = large
    fun contentPadding(): Dp = large
    val horizontalPadding: Dp = large
    val startPadding: Dp = large
    val topPadding: Dp = large
    val bottomPadding: Dp = large

    // Page and section margins.
    val pagePadding: Dp = extraLarge
    val screenHorizontal: Dp = extraLarge
    val screenTop: Dp = large
    val screenBottom: Dp = extraLarge
    fun top(): Dp = large
    fun bottom(): Dp = extraLarge
    fun outer(): Dp = extraLarge
    val sectionTop: Dp = extraLarge
    /**
     * Sections get 24 dp above and 12 dp below.
     */
    val sectionBottom: Dp = medium
    fun sectionVertical(): Dp = large
    fun bottomSpacing(): Dp = extraLarge

    /** Sizes of parts (bars, borders) and the paddings dialogs, sheets and the sidebar use. */
    object Dimens {
        // The scale, as these screens name it.
        val spacingTiny: Dp = 2.dp
        val spacingXSmall: Dp = 4.dp
        val spacingSmall: Dp = 8.dp
        val spacingMedium: Dp = 12.dp
        val spacingLarge: Dp = 16.dp
        val spacingXLarge: Dp = 24.dp
        val xs: Dp = spacingXSmall
        val small: Dp = spacingSmall
        val medium: Dp = spacingMedium
        val md: Dp = spacingMedium
        val lg: Dp = spacingLarge
        fun large(): Dp = spacingLarge
        val spaceS: Dp = spacingSmall
        val spaceM: Dp = spacingMedium
        val spaceL: Dp = spacingLarge
        fun spacingXs(): Dp = spacingXSmall
        fun spacingSm(): Dp = spacingSmall
        fun spacingMd(): Dp = spacingMedium
        fun spacingLg(): Dp = spacingLarge
        fun spacingXl(): Dp = spacingXLarge
        fun spacing(): Dp = spacingSmall
        fun standard(): Dp = spacingLarge

        // Parts.
        val borderWidth: Dp = 1.dp
        val selectedBarHeight: Dp = 56.dp
        val unselectedBarHeight: Dp = 44.dp
        fun spacerHeight(): Dp = spacingSmall
        val sidebarSpacerHeight: Dp = spacingSmall

        // Gaps.
        val gapSmall: Dp = spacingXSmall
        fun gap(): Dp = spacingSmall
        fun rowSpacing(): Dp = spacingXSmall
        fun rowGap(): Dp = spacingSmall
        val itemGap: Dp = spacingSmall
        val itemSpacing: Dp = spacingSmall
        val buttonGap: Dp = spacingSmall
        val buttonSpacing: Dp = spacingSmall
        fun headerGap(): Dp = spacingMedium
        fun columnGap(): Dp = spacingLarge
        fun columnSpacing(): Dp = spacingLarge
        fun gutter(): Dp = spacingLarge
        /**
         * 20 dp falls between the 16 and 24 dp steps, while sectionSpacing below is 24 dp, so the
         * two section names differ by 4 dp.
         */
        val sectionGap: Dp = 20.dp
        val sectionSpacing: Dp = spacingXLarge

        // Paddings.
        val paddingSmall: Dp = spacingSmall
        val chipPadding: Dp = spacingSmall
        val rowPadding: Dp = spacingSmall
        fun listInset(): Dp = spacingSmall
        fun verticalPadding(): Dp = spacingSmall
        /**
         * 6 dp is off the scale, halfway between the 4 and 8 dp steps.
         */
        val itemPaddingVertical: Dp = 6.dp
        val itemPaddingHorizontal: Dp = spacingMedium
        val itemPaddingStart: Dp = spacingMedium
        val sidebarRowPadding: Dp = spacingSmall
        fun sidebarHorizontalPadding(): Dp = spacingMedium
        val horizontal: Dp = spacingMedium
        val buttonPadding: Dp = spacingMedium
        val innerPadding: Dp = spacingMedium
        fun panelPadding(): Dp = spacingMedium
        val sectionTop: Dp = spacingLarge
        val sectionBottom: Dp = spacingMedium
        val bottomPadding: Dp = spacingMedium
        fun cardPadding(): Dp = spacingLarge
        fun edge(): Dp = spacingLarge
        fun horizontalPadding(): Dp = spacingLarge
        fun paddingHorizontal(): Dp = spacingLarge
        /**
         * 20 dp here, while Spacing.contentPadding() is 16 dp, so which object a screen reads
         * changes its padding.
         */
        val contentPadding: Dp = 20.dp
        val pagePadding: Dp = spacingXLarge
        val screenPadding: Dp = spacingXLarge
    }
}
