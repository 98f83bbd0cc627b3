package app.renlevo.desktop.scenes

import app.renlevo.android.model.TrackMatcher2
import app.renlevo.desktop.data.ResumePoint

internal object ResumePointFinder {
    /** Loads the saved resume point when the queue is non-empty and unchanged.
     *  Null unless its track index lies inside the queue and [TrackMatcher2] accepts its
     *  first foreign index (together with the track index when [matchTrackIndex] is set). */
    suspend fun findResumePoint(
        queueNonEmpty: Boolean,
        queueChanged: Boolean,
        queueSize: Int,
        matchTrackIndex: Boolean = false,
        savedResumePoint: suspend () -> ResumePoint?,
    ): ResumePoint? {
        // An empty or changed queue returns null here, before the saved-point loader is ever
        // called.
        if (!queueNonEmpty || queueChanged) return null
        val resumePoint = savedResumePoint()
        val index = resumePoint?.trackIndex ?: return null
        // The index must satisfy 0 <= index < queueSize. With queueSize 3, only 0, 1 and 2 pass.
        return if (index in 0..<queueSize &&
            (if (matchTrackIndex) TrackMatcher2.canResumeAt(resumePoint.firstForeignIndex, index)
            else TrackMatcher2.canResume(resumePoint.firstForeignIndex))
        ) resumePoint else null
    }
}
