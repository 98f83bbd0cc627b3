/*
 * Shows a sheet that lists the developer's other apps, lets the user open a detail page for one,
 * and ends the list with a support section. MoreFromDeveloperSheet holds the only navigation
 * state, the selected app. The list sets it through onAppSelected, and the detail page clears it
 * through onBack. Every link tap, from the detail call-to-action or the support buttons, is passed
 * up through onLinkClick rather than opened here. Each icon is an image from the classpath when
 * DeveloperAppIcons finds it; otherwise it is a lettered placeholder.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * These text styles all copy Typography.body and change only size and weight, so font family, line
 * height and the other attributes still follow the theme's body style.
 */
private val TitleStyle =
    Typography.body.copy(
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
    )

private val AppNameStyle =
    Typography.body.copy(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )

private val LabelStyle =
    Typography.body.copy(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )

private val BodyStyle =
    Typography.body.copy(
        fontSize = 11.sp,
    )

private val CaptionStyle =
    Typography.body.copy(
        fontSize = 10.sp,
    )

@Composable
fun MoreFromDeveloperSheet(
    onLinkClick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // null selection shows the app list, non-null shows a detail page.
    var selectedApp by remember { mutableStateOf<DesktopDeveloperApp?>(null) }
    // A local copy is needed because a delegated var cannot be smart-cast; the null checks below
    // then narrow the local to a non-null DesktopDeveloperApp.
    val app = selectedApp
    // Keying on the selected name discards everything remembered inside the sheet whenever the
    // view moves between the list (key null) and a detail page, so the new page starts fresh
    // instead of reusing the previous page's state.
    key(app?.name) {
        // The title follows the selection: the app's name on a detail page, or the fixed heading
        // on the list.
        SettingsSheet(
            title = app?.name ?: "More From Alex Marlow",
            onDismiss = onDismiss,
        ) {
            if (app == null) {
                // Tapping a row sets selectedApp, which recomposes this function and swaps in the
                // detail branch.
                DeveloperAppList(
                    onAppSelected = { selectedApp = it },
                    onLinkClick = onLinkClick,
                )
            } else {
                // onBack resets the selection to null, which changes the key back and rebuilds the
                // list.
                DeveloperAppDetail(
                    app = app,
                    onBack = { selectedApp = null },
                    onLinkClick = onLinkClick,
                )
            }
        }
    }
}

@Composable
private fun DeveloperAppList(
    onAppSelected: (DesktopDeveloperApp) -> Unit,
    onLinkClick: (String) -> Unit,
) {
    val c = AppTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "Other apps I have made, in the same spirit as RenleVo: native, private, and built with care.",
            color = c.textSecondary,
            style = BodyStyle,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // Rows appear in the order AppCatalog.appsFor() returns them, and each row's click passes
        // its own app up, so no index bookkeeping is needed.
        for (app in AppCatalog.appsFor()) {
            DeveloperAppRow(app = app, onClick = { onAppSelected(app) })
        }
        // The support block always comes after the last row, even when the catalog yields no apps.
        SupportSection(onLinkClick = onLinkClick)
    }
}

// Small shared icon, used on both the list rows and the detail header.
@Composable
private fun DeveloperAppIcon(
    app: DesktopDeveloperApp,
    size: Dp,
) {
    // The corner radius and shadow scale with the icon size: a 60 dp icon gets about 13.4 dp
    // corners and a 4.8 dp elevation, and a 96 dp icon gets about 21.5 dp and 7.68 dp.
    val shape = RoundedCornerShape(size * 0.2237f)
    val modifier =
            Modifier
                .size(size)
                .shadow(
                    elevation = size * 0.08f,
                    shape = shape,
                    ambientColor = Color.Black.copy(alpha = 0.35f),
                    spotColor = Color.Black.copy(alpha = 0.35f),
                ).clip(shape)
                .border(0.5.dp, Color.White.copy(alpha = 0.12f), shape)
                .testTag("desktop-developer-app-icon:${app.name}")
    // An icon that is not among the app's resources is drawn as the app's initial on the accent.
    if (DeveloperAppIcons.has(app.iconResource)) {
        // The resource check runs first, so a path that is not on the classpath falls through to
        // the letter placeholder instead of reaching painterResource.
        Image(
            painter = painterResource(app.iconResource),
            contentDescription = null,
            modifier = modifier,
        )
    } else {
        Box(modifier.background(AppTheme.colors.accent), contentAlignment = Alignment.Center) {
            // take(1) yields the first character, or an empty string when the name is empty, which
            // leaves a plain accent square.
            Text(app.name.take(1), color = AppTheme.colors.onAccent, style = TitleStyle)
        }
    }
}

@Composable
private fun DeveloperAppRow(
    app: DesktopDeveloperApp,
    onClick: () -> Unit,
) {
    val c = AppTheme.colors
    // Because the press handler comes after clip and before padding, the whole rounded row,
    // padding included, is clickable. The background alpha is the surface alpha scaled by 0.55, so
    // an opaque surface becomes 0.55 and a 0.8 surface becomes 0.44.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(c.surface.copy(alpha = c.surface.alpha * 0.55f))
                .onPress(onClick)
                .padding(16.dp),
    ) {
        DeveloperAppIcon(app = app, size = 60.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left after the icon and spacers, keeping
        // the arrow pinned to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = app.name,
                color = c.textPrimary,
                style = AppNameStyle,
            )
            Text(
                text = app.tagline,
                color = c.textSecondary,
                style = BodyStyle,
            )
        }
        Spacer(Modifier.width(8.dp))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = c.textTertiary,
        )
    }
}

@Composable
private fun DeveloperAppDetail(
    app: DesktopDeveloperApp,
    onBack: () -> Unit,
    onLinkClick: (String) -> Unit,
) {
    val c = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        // Back row: restates where "back" goes.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .onPress(onBack)
                    .padding(vertical = 2.dp),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = c.accentText,
            )
            Text(
                text = "More From Alex Marlow",
                color = c.accentText,
                style = Typography.body,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            DeveloperAppIcon(app = app, size = 96.dp)
            Spacer(Modifier.width(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = app.name,
                    color = c.textPrimary,
                    style = TitleStyle,
                )
                Text(
                    text = app.tagline,
                    color = c.textSecondary,
                    style = AppNameStyle.copy(fontWeight = FontWeight.Normal),
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each paragraph is its own Text with 12 dp between them, and an empty list leaves
            // this column empty.
            for (paragraph in app.paragraphs) {
                Text(
                    text = paragraph,
                    color = c.textSecondary,
                    style = Typography.body,
                )
            }
        }
        // The Highlights heading shows even when app.highlights is empty.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = "Highlights",
                color = c.textPrimary,
                style = LabelStyle,
            )
            for (highlight in app.highlights) {
                // Top alignment keeps the check icon beside the first line when a highlight wraps
                // onto several lines.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = c.accent,
                    )
                    Text(
                        text = highlight,
                        color = c.textSecondary,
                        style = BodyStyle,
                    )
                }
            }
        }
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.surface.copy(alpha = c.surface.alpha * 0.55f))
                    .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both facts are plain strings shown as given, with no formatting or fallback for
            // empty values.
            FactRow(label = "Platforms", value = app.platforms)
            FactRow(label = "Price", value = app.price)
        }
        // RoundedCornerShape(50) is a percentage, so the corners are half the height and the
        // button is a pill at any width. Padding comes after onPress, so taps anywhere on the pill
        // send app.url to onLinkClick.
        Text(
            text = app.ctaTitle,
            color = c.onAccent,
            style = LabelStyle,
            textAlign = TextAlign.Center,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(50))
                    .background(c.accent)
                    .onPress { onLinkClick(app.url) }
                    .padding(horizontal = 14.dp, vertical = 9.dp)
                    .testTag("desktop-developer-app-cta"),
        )
    }
}

@Composable
private fun FactRow(
    label: String,
    value: String,
) {
    val c = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes its natural width, and the value gets the rest of the row through
        // weight(1f). Long values wrap inside that space and stay right-aligned.
        Text(
            text = label,
            color = c.textPrimary,
            style = BodyStyle.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = value,
            color = c.textSecondary,
            style = BodyStyle,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun SupportSection(onLinkClick: (String) -> Unit) {
    val c = AppTheme.colors
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(c.surface.copy(alpha = c.surface.alpha * 0.55f))
                .padding(18.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.LocalCafe,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = c.accent,
            )
            Text(
                text = "Boost my late-night coding sessions with coffee",
                color = c.textPrimary,
                style = LabelStyle,
                textAlign = TextAlign.Center,
            )
        }
        // Each button has weight(1f), so the two split the row width equally after the 12 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The button only forwards its fixed address to onLinkClick; opening it is left to the
            // caller.
            SupportButton(
                title = "Buy Me a Coffee",
                icon = Icons.Filled.LocalCafe,
                tint = Color(0xFFFFDD00),
                foreground = Color.Black,
                onClick = { onLinkClick("https://buymeacoffee.com/alexmarlow") },
                modifier = Modifier.weight(1f),
            )
            SupportButton(
                title = "PayPal",
                icon = Icons.Filled.Favorite,
                tint = Color(0xFF0070BA),
                foreground = Color.White,
                onClick = { onLinkClick("https://paypal.me/alexmarlow") },
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            text =
                "RenleVo has no ads, no tracking and no subscription. " +
                    "Every coffee genuinely helps, and means a lot. Thank you.",
            color = c.textTertiary,
            style = CaptionStyle,
            textAlign = TextAlign.Center,
        )
    }
}

/** Which of the developer apps' icon images are among the app's resources. */
private object DeveloperAppIcons {
    /**
     * The lookup uses this object's class loader against the classpath root, so the resource path
     * must match how the image is packaged. A null class loader or a missing resource both give
     * false, which selects the letter placeholder.
     */
    fun has(resource: String): Boolean = DeveloperAppIcons::class.java.classLoader?.getResource(resource) != null
}
