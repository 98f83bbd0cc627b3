package app.renlevo.android.model

import kotlinx.serialization.Serializable

/** One line of lyrics; [startMs] null when the lyrics are not synced. */
@Serializable
data class LyricLine(val startMs: Long?, val text: String)

/** A line with word timing: [cues] hold each word's span. */
@Serializable
data class LyricCueLine(
    val index: Int,
    val startMs: Int? = null,
    val endMs: Int? = null,
    val value: String = "",
    val cues: List<LyricCue> = emptyList(),
)

@Serializable
data class LyricCue(
    val startMs: Int,
    val endMs: Int? = null,
    val byteStart: Int? = null,
    val byteEnd: Int? = null,
    val value: String = "",
)
