package app.renlevo.android.model

import kotlin.math.abs
import kotlin.math.sign

/** Sizes of the Now Playing seek bar, in dp and pixels. */
object SeekBarMetrics {
    /** Thickness of the bar in dp: 4 at rest, 6 while the thumb is dragged. */
    fun trackThickness(dragging: Boolean): Float = if (dragging) 6f else 4f

    /**
     * Left edge of the time bubble, in pixels, for [fraction] of a bar [widthPx] wide: centred over
     * the thumb, kept inside the bar at both ends.
     */
    fun bubbleOffset(fraction: Float, widthPx: Int, bubbleWidthPx: Float): Float {
        val max = (widthPx - bubbleWidthPx).coerceAtLeast(0f)
        return (fraction * widthPx - bubbleWidthPx / 2f).coerceIn(0f, max)
    }
}

/** The cover flow of Now Playing: neighbouring covers turn and shrink as they leave the centre. */
object CoverFlow {
    /** How one cover page is drawn: turned about its vertical axis and scaled. */
    data class Transform(val rotationY: Float, val scale: Float) {
        companion object {
            private const val MaxRotation = 35f
            private const val MinScale = 0.85f

            /**
             * The transform of a page [offset] pixels from the centre, with pages [pageWidth] apart.
             * One page away a cover is turned 35° away from the viewer and drawn at 85 %; without
             * [animate] every page is drawn flat and full size.
             */
            fun forOffset(offset: Float, pageWidth: Float, animate: Boolean): Transform {
                if (!animate || pageWidth <= 0f) return Transform(0f, 1f)
                val pages = (offset / pageWidth).coerceIn(-1f, 1f)
                return Transform(rotationY = -pages * MaxRotation, scale = 1f - abs(pages) * (1f - MinScale))
            }
        }
    }
}

/** Swipe rules of the Now Playing cover. */
object SwipeMath {
    /** Pixels of drag over which the neighbouring covers fade in. */
    private const val FadeInPx = 40f

    /** Alpha of the neighbouring covers at [offset]: 0 while the cover rests, 1 after 40 px of drag. */
    fun neighborAlpha(offset: Float): Float = (abs(offset) / FadeInPx).coerceIn(0f, 1f)
}

/** Whether a change animates. */
object MotionSettings {
    /** Animations must be on overall and for this kind of change. */
    fun shouldAnimate(animationsEnabled: Boolean, setting: Boolean): Boolean = animationsEnabled && setting
}

/** Decides which way a released swipe goes. */
object SwipeDecider {
    /** The axis a swipe is read on. */
    enum class SwipeDirection { HORIZONTAL }

    /**
     * The swipe's direction: -1 towards the start (left), 1 towards the end (right), 0 for none.
     * The fling's [projected] end point counts once it passes half of [distance]; the [released]
     * point must not lean the other way, so a flick back towards the centre cancels the swipe.
     */
    fun decide(released: Float, projected: Float, direction: SwipeDirection, distance: Float): Int {
        if (direction != SwipeDirection.HORIZONTAL || distance <= 0f) return 0
        if (abs(projected) < distance / 2f) return 0
        val way = sign(projected).toInt()
        return if (released != 0f && sign(released).toInt() != way) 0 else way
    }
}

/** Merges the two layout flags that decide whether cards move. */
object FlagCombiner {
    /** Cards move unless the layout is compact; [highContrast] keeps them still when it is off. */
    fun combine(compact: Boolean, highContrast: Boolean): Boolean = !compact && highContrast
}

/** How a swiped card tilts and shrinks. */
object CardMotion {
    /** The card's turn about its vertical axis in degrees, and its scale. */
    data class MotionState(val rotation: Float, val scale: Float)

    /**
     * The state of a card dragged [offset] pixels with [distance] to a full swipe: up to 20° of
     * turn and 8 % of shrink at a full swipe; still without [enabled].
     */
    fun motionState(offset: Float, distance: Float, enabled: Boolean): MotionState {
        if (!enabled || distance <= 0f) return MotionState(0f, 1f)
        val progress = (offset / distance).coerceIn(-1f, 1f)
        return MotionState(rotation = progress * 20f, scale = 1f - abs(progress) * 0.08f)
    }
}

/** The device badge and progress of the "playing elsewhere" card. */
object PlatformBadges {
    enum class PlatformKind { APPLE, ANDROID, LINUX, OTHER }

    /** The platform a player's name points to, by the words it contains. */
    fun platformFor(name: String?): PlatformKind {
        val n = name?.lowercase() ?: return PlatformKind.OTHER
        return when {
            listOf("iphone", "ipad", "mac", "ios", "apple").any { it in n } -> PlatformKind.APPLE
            "android" in n -> PlatformKind.ANDROID
            "linux" in n -> PlatformKind.LINUX
            else -> PlatformKind.OTHER
        }
    }

    /** The other player is playing, not paused or stopped. */
    fun isLive(status: String?): Boolean =
        !(status.equals("paused", ignoreCase = true) || status.equals("stopped", ignoreCase = true))

    /**
     * The share of the track played: [position] as the server reported it at [nowMillis], moved on
     * by the local time since then ([localAnchor]) while live. Null without a duration.
     */
    fun progressFraction(position: Long, durationMs: Long, status: String?, nowMillis: Long, localAnchor: Long): Float? {
        if (durationMs <= 0L) return null
        val moved = if (isLive(status)) (localAnchor - nowMillis).coerceAtLeast(0L) else 0L
        return ((position + moved).toFloat() / durationMs).coerceIn(0f, 1f)
    }
}
