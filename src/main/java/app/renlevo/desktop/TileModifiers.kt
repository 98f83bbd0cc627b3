package app.renlevo.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// The press and frame modifiers of the library's tiles and rows.

/**
 * A tile of a library grid: [onClick] on a primary click, with the hand pointer over it.
 */
fun Modifier.tileClickable(onClick: () -> Unit): Modifier =
    pointerHoverIcon(PointerIcon.Hand).onPress(onClick)

/**
 * A row that a single click only highlights ([onClick]) and a double click activates
 * ([onDoubleClick]): the directory browser's songs.
 */
@Composable
fun Modifier.onClickAndDoubleClick(onClick: () -> Unit, onDoubleClick: () -> Unit): Modifier {
    // The gesture detector starts once; it reads the latest callbacks through these states.
    val click = rememberUpdatedState(onClick)
    val doubleClick = rememberUpdatedState(onDoubleClick)
    return pointerInput(Unit) {
        detectTapGestures(onTap = { click.value() }, onDoubleTap = { doubleClick.value() })
    }
}

/** The round cover of an artist tile: a soft shadow and a hairline rim. */
@Composable
fun Modifier.coverDecoration(): Modifier =
    shadow(4.dp, CircleShape, clip = false)
        .border(1.dp, AppTheme.colors.border.copy(alpha = 0.4f), CircleShape)

/** The frame of a folder's thumbnail in the directory browser: a hairline rim. */
@Composable
fun Modifier.folderThumbnail(): Modifier =
    border(1.dp, AppTheme.colors.border.copy(alpha = 0.5f), RoundedCornerShape(Shapes.cornerSmall))
