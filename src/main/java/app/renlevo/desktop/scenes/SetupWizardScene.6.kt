package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography

@Composable
private fun WizardPage(content: @Composable () -> Unit) {
    // Remembered so the scroll position survives recomposition; the outer column scrolls while the
    // inner one holds padding and centering.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Fills the width so CenterHorizontally centers children across the page; the outer
        // Alignment.Start then has no visible effect.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.horizontalPadding(), vertical = Dimens.verticalPadding()),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            content()
        }
    }
}

/**
 * Same 88dp size and 22dp corner radius as Hero, so branded and icon pages line up.
 */
@Composable
private fun BrandHero() {
    Image(
        painter = painterResource("renlevo-logo.png"),
        contentDescription = null,
        modifier = Modifier
            .size(88.dp)
            .clip(RoundedCornerShape(22.dp)),
    )
}

@Composable
private fun Hero(icon: ImageVector) {
    val tk = AppTheme.colors
    // One shape is shared by clip and border so the outline follows the same 22dp corners as the
    // clipped gradient.
    val surface = RoundedCornerShape(22.dp)
    // Rounded tile with an accent gradient and border behind the icon
    Box(
        modifier = Modifier
            .size(88.dp)
            .clip(surface)
            .background(
                Brush.linearGradient(
                    listOf(
                        tk.accent.copy(alpha = 0.28f),
                        tk.accent.copy(alpha = 0.08f),
                    ),
                ),
            )
            .border(1.dp, tk.accent.copy(alpha = 0.35f), surface),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(38.dp),
            tint = tk.accent,
        )
    }
}

/**
 * Emits three siblings, so inside WizardPage they get its spacedBy gap between them.
 */
@Composable
private fun PageIntro(icon: ImageVector, title: String, subtitle: String) {
    Hero(icon)
    PageTitle(title)
    pageSubtitle(subtitle)
}

@Composable
private fun PageTitle(text: String) {
    Text(
        text = text,
        color = AppTheme.colors.textPrimary,
        textAlign = TextAlign.Center,
        style = Typography.title,
    )
}

/**
 * Full width plus extra horizontal padding makes long subtitles wrap narrower than the title.
 */
@Composable
private fun pageSubtitle(text: String) {
    val tokens = AppTheme.colors
    Text(
        text = text,
        color = tokens.textSecondary,
        textAlign = TextAlign.Center,
        style = Typography.subtitle,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.horizontalPadding()),
    )
}
