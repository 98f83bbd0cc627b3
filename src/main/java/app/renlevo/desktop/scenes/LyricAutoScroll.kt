package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import app.renlevo.android.model.LyricsAnimationSpeed

// Centers the list item after the current line index in the viewport whenever the line changes.
// Without an animation duration the list jumps instead of animating; scroll failures are ignored.
@Composable
internal fun LyricAutoScroll(
    listState: LazyListState,
    lineIndexState: MutableIntState,
    animation: LyricsAnimationSpeed,
) {
    // Keyed on the line index, so each line change cancels any scroll still running and starts a
    // new one.
    LaunchedEffect(lineIndexState.intValue) {
        val curLine = lineIndexState.intValue
        if (curLine < 0) return@LaunchedEffect
        val targetIndex = curLine + 1
        val viewport = listState.layoutInfo.viewportSize.height
        val itemHeight = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == targetIndex }?.size ?: 56
        // For example, a viewport of 800 and an item of 60 give -370, placing the item's centre at
        // the viewport's middle.
        val offset = -(viewport / 2 - itemHeight / 2)
        runCatching {
            if (animation.animationDuration() == null) {
                listState.scrollToItem(index = targetIndex, scrollOffset = offset)
            } else {
                listState.animateScrollToItem(index = targetIndex, scrollOffset = offset)
            }
        }
    }
}
