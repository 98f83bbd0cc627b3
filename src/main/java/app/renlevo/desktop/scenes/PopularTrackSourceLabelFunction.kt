/*
 * A stateless function object that labels each PopularTrackSource by delegating to
 * popularTrackSourceLabel.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.PopularTrackSource

private object PopularTrackSourceLabelFunction : Function1<PopularTrackSource, kotlin.String> {
    fun label(source: PopularTrackSource): String = popularTrackSourceLabel(source)
    override fun invoke(p1: PopularTrackSource): String = label(p1)
}
