package app.renlevo.desktop.scenes

import androidx.compose.ui.unit.Dp
import app.renlevo.desktop.Spacing

/** Spacing between Home sections. */
object ShelfSpacing {
    private val defaultSpacing: Dp = Spacing.sectionGap

    /** Sections that use wider inter-section spacing. */
    private val wideSections = setOf(HomeSection.YEAR_IN_REVIEW, HomeSection.HERO, HomeSection.QUICK_PLAY)

    /**
     * Any section not listed in wideSections, including new ones, gets the default gap.
     */
    fun spacingFor(section: HomeSection): Dp =
        if (section in wideSections) Spacing.wideSectionGap else defaultSpacing
}
