/*
 * Shows a modal, multi-page setup wizard in Compose over the app's content and sends every
 * settings edit back through one callback. SetupWizardScene keeps the current page index in a
 * remembered MutableIntState. advanceStep and goBack change that index, and a when over steps
 * picks the page to draw. Each page wraps its content in WizardPage for scrolling and padding,
 * reads the DesktopSettingsSnapshot it is given, and passes a changed copy to onSettingsChange, so
 * the caller must feed the new snapshot back in before the page can show the change. The Skip
 * link, Done on the last page and the final page's feature cards all leave through onSkip; a card
 * then also names its FeatureTarget.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.ArtworkSize
import app.renlevo.android.model.ArtworkTint
import app.renlevo.android.model.ArtworkTreatment
import app.renlevo.android.model.AudioQuality
import app.renlevo.android.model.KaraokeMode
import app.renlevo.android.model.LyricsSecondaryLine
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.ThemeMode
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

// ---- from SetupWizardScene.kt ----
/**
 * The wizard's pages, in the order it shows them; [steps] walks them.
 */
enum class SetupStep {
    /**
     * Declaration order is page order: steps is SetupStep.entries, so moving an entry here moves
     * its page and changes the "n / total" counter.
     */
    WELCOME,
    SCROBBLING,
    PLAYBACK,
    LYRICS,
    MAKE_IT_YOURS,
    HOME_TILES,
    ARTISTS_AND_ALBUMS,
    LOOK_AND_FEEL,
    WORTH_KNOWING_ABOUT,
}

/**
 * A made-up album on the Home tiles preview. Hue is a fraction of the colour wheel, not a
 * percent: 0.55 means just over half way round.
 */
private data class PreviewTile(
    val title: String,
    val description: String,
    val hue: Float,
    val icon: ImageVector,
)

/**
 * Where a feature card sends the user.
 */
enum class FeatureTarget {
    /**
     * This enum's order has no effect on the final page, which draws cards in featureCards order.
     */
    MIXES_PLUGIN,
    DOWNLOADS,
    ROCKBOX_PAGE,
    PLAYBACK_SETTINGS,
    LYRICS_SETTINGS,
}

/**
 * Hue rises down the list (0.08, 0.55, 0.78), so the three covers differ in colour.
 */
private val previewTiles = listOf(
    PreviewTile("Night Drive", "Copper Room", 0.08f, Icons.Filled.MusicNote),
    PreviewTile("Ivy Lane", "Rosalind Vale", 0.55f, Icons.Filled.Album),
    PreviewTile("Long Way Down", "The Ninth Hour", 0.78f, Icons.Filled.Mic),
)

/**
 * One card on the final page. The target is what invokeTip hands on when the card is pressed.
 */
private data class DiscoveryCard(
    val icon: ImageVector,
    val title: String,
    val body: String,
    val target: FeatureTarget,
)

/**
 * List order is display order on the final page. Each of the five FeatureTarget values appears
 * exactly once, in an order different from the enum's.
 */
private val featureCards = listOf(
    DiscoveryCard(
        icon = Icons.Filled.ArrowCircleDown,
        title = "Offline and downloads",
        body = "Download albums and playlists, then play them anywhere: no signal, no server, and the whole library still in the sidebar.",
        target = FeatureTarget.DOWNLOADS,
    ),
    DiscoveryCard(
        icon = Icons.Filled.Tune,
        title = "Direct Playback",
        body = "A bit-perfect path: the untouched file from your server, with the equalizer, ReplayGain and crossfade out of the way.",
        target = FeatureTarget.PLAYBACK_SETTINGS,
    ),
    DiscoveryCard(
        icon = Icons.Filled.PhoneIphone,
        title = "NaviSyncRock",
        body = "Send music from your server to a Rockbox iPod from this app: transcoding, album art and playlists handled, plays sync back.",
        target = FeatureTarget.ROCKBOX_PAGE,
    ),
    DiscoveryCard(
        icon = Icons.Filled.Lyrics,
        title = "Lyrics and karaoke",
        body = "Synced lyrics with word-by-word karaoke, plus on-device pronunciation under each line.",
        target = FeatureTarget.LYRICS_SETTINGS,
    ),
    DiscoveryCard(
        icon = Icons.Filled.AutoAwesome,
        title = "RenleVo Mixes plugin",
        body = "A free plugin for your Navidrome server. With it installed, RenleVo lights up personal mix shelves built from your own listening.",
        target = FeatureTarget.MIXES_PLUGIN,
    ),
)

/** Returns a copy with both artwork treatments set to [model]. */
internal fun DesktopSettingsSnapshot.withModel(model: ArtworkTreatment): DesktopSettingsSnapshot =
    copy(
        artworkTreatment = model,
        artistPageArtworkTreatment = model,
    )

// ---- from SetupWizardScene.2.kt ----
@Composable
internal fun SetupWizardScene(
    serverName: String?,
    playbackSettings: DesktopSettingsSnapshot,
    onSettingsChange: (DesktopSettingsSnapshot) -> Unit,
    onFeatureSelected: (FeatureTarget) -> Unit,
    onSkip: () -> Unit,
    scrobblingContent: @Composable () -> Unit,
) {
    // The theme colours are read once per composition and shared by the header, the card and the
    // footer.
    val colors = AppTheme.colors
    // The index is kept in a MutableIntState rather than a plain var so that advanceStep and
    // goBack, which take the state object, can change it. remember keeps it across recompositions,
    // but it starts again at 0 whenever the scene leaves and re-enters composition.
    val step = remember { mutableIntStateOf(0) }
    // Reading through the delegate subscribes this composable, so a change made by advanceStep or
    // goBack recomposes the card with the new page.
    var stepIndex by step
    // With nine steps this is 8, the index at which the button reads Done and advancing finishes
    // instead of moving on.
    val lastIndex = steps.lastIndex
    // Reads the step at call time through its state, so keying on lastIndex and onSkip is enough.
    // On the last step, advancing finishes through onSkip, so finishing and skipping share one
    // exit. Otherwise it moves forward one step, so stepIndex never passes lastIndex.
    val onAdvance = remember(lastIndex, onSkip) {
        { advanceStep(steps.size, onSkip, step) }
    }
    // Lets the card itself take focus, so Enter reaches onKeyEvent without the user clicking
    // first.
    val cardFocusRequester = remember { FocusRequester() }
    // Mirrors hasFocus from onFocusChanged. SetupWizardKeys accepts Enter only while this is true.
    var cardIsFocused by remember { mutableStateOf(false) }
    // Requests focus again whenever the step changes, so Enter keeps working after the page swap
    // removes the previously focused child. runCatching stops a failing requestFocus call from
    // escaping the effect.
    LaunchedEffect(stepIndex) { runCatching { cardFocusRequester.requestFocus() } }

    // The dimming layer fills the window and centres the card. The card's own size caps stop it
    // from stretching across large windows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            // Intercepts pointer input aimed at the content behind the overlay.
            .pointerInput(Unit) { }
            .padding(Spacing.xl),
        contentAlignment = Alignment.Center,
    ) {
        // sizeIn caps the card at 560 by 620 dp, and fillMaxSize then grows it to that cap or to
        // the space the window leaves, whichever is smaller. onKeyEvent sees keys while the card
        // or any child inside it holds focus. onFocusChanged sits before focusable, so it reports
        // the focus of the card's own focus target, including focus held by descendants.
        Column(
            modifier = Modifier
                .sizeIn(maxWidth = 560.dp, maxHeight = 620.dp)
                .fillMaxSize()
                .shadow(24.dp, RoundedCornerShape(Shapes.xl))
                .clip(RoundedCornerShape(Shapes.xl))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(Shapes.xl))
                .testTag("setup-wizard-card")
                .onKeyEvent { event ->
                    if (SetupWizardKeys.isAdvanceKey(event.type, event.key, cardIsFocused)) {
                        // Enter takes the same path as the Continue/Done button, so on the last
                        // step it finishes the wizard.
                        onAdvance()
                        // Returning true consumes the key, so parents above the card do not also
                        // act on this Enter.
                        true
                    } else {
                        // Every other key, and Enter while the card lacks focus, is left for
                        // parent handlers.
                        false
                    }
                }
                .onFocusChanged { cardIsFocused = it.hasFocus }
                .focusRequester(cardFocusRequester)
                .focusable(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header row: the title on the left, then the step counter and Skip pushed to the
            // right edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Set up RenleVo",
                    style = Typography.title,
                    color = colors.textPrimary,
                )
                Spacer(Modifier.weight(1f))
                // Shows a 1-based position: index 0 with nine steps reads "1 / 9", and index 8
                // reads "9 / 9".
                Text(
                    text = "${stepIndex + 1} / ${steps.size}",
                    style = Typography.caption,
                    color = colors.textMuted,
                )
                Spacer(Modifier.width(Spacing.md))
                // Skip leaves at any step without visiting the later pages. Changes made on
                // earlier pages have already been sent through onSettingsChange as they happened.
                Text(
                    text = "Skip",
                    modifier = Modifier.clip(RoundedCornerShape(Shapes.md))
                        .onPress(onSkip)
                        .padding(horizontal = Spacing.sm, vertical = 2.dp),
                    style = Typography.label,
                    color = colors.textSecondary,
                )
            }
            // weight(1f) gives the page body whatever height the header and footer rows leave. The
            // page then scrolls inside this Box instead of pushing the footer off the card.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The when has one branch per SetupStep, so adding a step fails to compile until
                // it gets a page. Indexing steps relies on the index staying in 0..lastIndex.
                when (steps[stepIndex]) {
                    // A null server name becomes an empty string, which ConnectedStatus shows as
                    // an empty detail line.
                    SetupStep.WELCOME -> WelcomePage(serverName.orEmpty())
                    // The caller supplies the scrobbling controls; the page only adds the shared
                    // intro above them.
                    SetupStep.SCROBBLING -> ScrobblingPage(scrobblingContent)
                    // From here on, every settings page gets the same snapshot and callback, and
                    // each writes only its own fields into a copy.
                    SetupStep.PLAYBACK -> PlaybackPage(playbackSettings, onSettingsChange)
                    SetupStep.LYRICS -> LyricsPage(playbackSettings, onSettingsChange)
                    SetupStep.MAKE_IT_YOURS -> AppearancePage(playbackSettings, onSettingsChange)
                    SetupStep.HOME_TILES -> HomeTilesPage(playbackSettings, onSettingsChange)
                    SetupStep.ARTISTS_AND_ALBUMS -> ArtworkTreatmentPage(playbackSettings, onSettingsChange)
                    SetupStep.LOOK_AND_FEEL -> ArtworkLookPage(playbackSettings, onSettingsChange)
                    // A card press calls onSkip first, to close the wizard, and then
                    // onFeatureSelected with the card's target, in that order.
                    SetupStep.WORTH_KNOWING_ABOUT -> FinalePage { target ->
                        openFeature(onSkip, onFeatureSelected, target)
                    }
                }
            }
            // Footer row: Back on the left when there is a page behind, and the primary button
            // always on the right.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(Spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Hiding Back on the first page is the only thing that keeps goBack from moving
                // the index below 0.
                if (stepIndex > 0) {
                    Text(
                        text = "Back",
                        modifier = Modifier.clip(RoundedCornerShape(Shapes.md))
                            .onPress { goBack(step) }
                            .padding(horizontal = Spacing.sm, vertical = 2.dp),
                        style = Typography.label,
                        color = colors.textSecondary,
                    )
                }
                // The spacer keeps the primary button at the right edge even when Back is not
                // shown.
                Spacer(Modifier.weight(1f))
                // The label switches to Done on the last index. The same onAdvance then calls
                // onSkip instead of incrementing.
                primaryButton(
                    text = if (stepIndex == lastIndex) "Done" else "Continue",
                    onClick = onAdvance,
                )
            }
        }
    }
}

// ---- from SetupWizardScene.3.kt ----
// Steps shown by the setup wizard.
private val steps: List<SetupStep> = SetupStep.entries

/**
 * Each page function only wraps its content in WizardPage, passing the theme colours where the
 * content takes them, so every step gets the same scrolling and padding.
 */
@Composable
private fun WelcomePage(text: String) {
    val colors = AppTheme.colors
    WizardPage {
        WelcomePageContent(colors, text)
    }
}

@Composable
private fun ScrobblingPage(content: @Composable () -> Unit) {
    WizardPage {
        ScrobblingPageContent(content)
    }
}

@Composable
private fun PlaybackPage(settings: DesktopSettingsSnapshot, onSettingsChange: (DesktopSettingsSnapshot) -> Unit) {
    val colors = AppTheme.colors
    WizardPage {
        PlaybackPageContent(colors, settings, onSettingsChange)
    }
}

/**
 * LyricsPageContent reads the theme colours itself, so none are passed here.
 */
@Composable
private fun LyricsPage(settings: DesktopSettingsSnapshot, onSettingsChange: (DesktopSettingsSnapshot) -> Unit) {
    WizardPage {
        LyricsPageContent(settings, onSettingsChange)
    }
}

@Composable
private fun AppearancePage(settings: DesktopSettingsSnapshot, onSettingsChange: (DesktopSettingsSnapshot) -> Unit) {
    val colors = AppTheme.colors
    WizardPage {
        AppearancePageContent(settings, onSettingsChange, colors)
    }
}

/**
 * Hands off to homeTilesPage, whose preview animates tile width when the density setting changes.
 */
@Composable
private fun HomeTilesPage(settings: DesktopSettingsSnapshot, onSettingsChange: (DesktopSettingsSnapshot) -> Unit) {
    val colors = AppTheme.colors
    WizardPage {
        homeTilesPage(settings, colors, onSettingsChange)
    }
}

// ---- from SetupWizardScene.6.kt ----
@Composable
private fun WizardPage(content: @Composable () -> Unit) {
    // The when in SetupWizardScene composes a different page on each step, so this remembered
    // state is new for each page, and each page opens scrolled to the top.
    val scroll = rememberScrollState()
    // verticalScroll measures its child with unbounded height. The weighted Box in
    // SetupWizardScene gives this column its bounded viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Page padding and the gap between children come from Dimens. Children are centred, so
        // full-width cards fill the page and smaller items such as Hero sit in the middle.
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

@Composable
private fun BrandHero() {
    // The logo is loaded from resources at 88 dp with 22 dp corners, the same size and shape as
    // Hero, so the welcome page lines up with the rest.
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
    // One shape is shared by clip and border, so the border follows the clipped corners exactly.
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
 * The standard top of a page: icon tile, title and subtitle, composed straight into the caller's
 * column, so their spacing comes from WizardPage.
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
 * Secondary colour, full width, plus extra horizontal padding, so long subtitles wrap narrower
 * than the cards below them.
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

// ---- from SetupWizardScene.7.kt ----

@Composable
private fun PageSubtitle(text: String) {
    // Differs from pageSubtitle in colour and text style, and sets no width or padding of its own.
    Text(
        text = text,
        color = AppTheme.colors.textPrimary,
        textAlign = TextAlign.Center,
        style = Typography.subtitleStyle(),
    )
}

/**
 * Closing note at the bottom of a page, in the secondary colour.
 */
@Composable
private fun PageFooter(text: String) {
    Text(
        text = text,
        color = AppTheme.colors.textSecondary,
        textAlign = TextAlign.Center,
        style = Typography.footerStyle(),
    )
}

/**
 * A bordered surface grouping a page's controls. The clip and the border use the same corner
 * radius, so the border sits on the clipped edge. Children are spaced by Spacing.medium.
 */
@Composable
private fun WizardCard(content: @Composable () -> Unit) {
    val c = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.cornerRadius()))
            .background(c.surface)
            .border(1.dp, c.outline, RoundedCornerShape(AppShapes.cornerRadius()))
            .padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        content()
    }
}

// Moves to the next step, or finishes the wizard on the last one.
internal fun advanceStep(stepCount: Int, onFinish: () -> Unit, step: MutableIntState) {
    // With nine steps, index 8 equals 9 - 1, so onFinish runs and the index stays 8; index 3
    // becomes 4. Because finishing leaves the index alone, the last page stays up if the caller
    // keeps the wizard shown.
    if (step.intValue == stepCount - 1) {
        onFinish()
    } else {
        // The write goes through snapshot state, so SetupWizardScene's stepIndex delegate sees the
        // new value on its next recomposition.
        step.intValue = step.intValue + 1
    }
}

internal fun goBack(step: MutableIntState) {
    // Expects a step above 0: the wizard hides Back on the first step. Nothing here stops the
    // value from going below zero.
    step.intValue = step.intValue - 1
}

// True while focus sits on a child rather than on the element itself.
private fun updateFocusWithin(focusWithin: MutableState<Boolean>, focusState: FocusState) {
    // Focus on a field inside the element gives hasFocus true and isFocused false, so the result
    // is true. Focus on the element itself gives false.
    focusWithin.value = focusState.hasFocus && !focusState.isFocused
}

/**
 * onBeforeOpen runs first. In SetupWizardScene that is onSkip, so the wizard is closed before
 * onOpen routes to the chosen target.
 */
private fun openFeature(onBeforeOpen: () -> Unit, onOpen: (FeatureTarget) -> Unit, target: FeatureTarget) {
    onBeforeOpen()
    onOpen(target)
}

@Composable
private fun ConnectedStatus(c: ThemeColors, detail: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = c.iconTint,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Connected",
                color = c.success,
                style = Typography.labelStyle(),
            )
            // A null detail shows as an empty line. maxLines = 1 keeps a long server name from
            // growing the card.
            Text(
                detail.orEmpty(),
                color = c.textSecondary,
                style = Typography.footerStyle(),
                maxLines = 1,
            )
        }
    }
}

// ---- from SetupWizardScene.5.kt ----

@Composable
private fun ArtworkTreatmentPage(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) {
    val colors = AppTheme.colors
    // The chooser and its caption are drawn by artworkTreatmentPage; this function only supplies
    // the scroll container and colours.
    WizardPage {
        artworkTreatmentPage(settings, onChange, colors)
    }
}

/**
 * Wizard page for the artwork look settings.
 */
@Composable
private fun ArtworkLookPage(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) = WizardPage {
    // artworkLookPage2 reads its colours from the theme itself, so none are passed.
    artworkLookPage2(settings, onChange)
}

/**
 * The when is exhaustive over ThemeMode, so a new mode fails to compile until it gets a label.
 * appearancePage also passes this function as PopupChip's label mapper.
 */
internal fun themeLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.SYSTEM -> "System"
    ThemeMode.LIGHT -> "Light"
    ThemeMode.DARK -> "Dark"
}

/**
 * Closing page of the setup wizard.
 */
@Composable
private fun FinalePage(onFinish: (FeatureTarget) -> Unit) = WizardPage {
    // Card presses are passed up unchanged; SetupWizardScene decides to close the wizard before
    // opening the target.
    finalePage2(onFinish)
}

/**
 * Clickable card with an icon, a title and a description.
 */
@Composable
private fun DiscoveryCardView(card: DiscoveryCard, onFinish: (FeatureTarget) -> Unit) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(Shapes.cardRadius())
    // The whole row is the press target. Its lambda is remembered per card and callback, so
    // onPress does not receive a new lambda on every recomposition.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.outline, shape)
            .onPress(remember(card, onFinish) { { invokeTip(onFinish, card) } })
            .padding(Spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon sits at the top because the row aligns to Top, so it stays beside the title
        // when the body wraps to several lines.
        Icon(
            imageVector = card.icon,
            contentDescription = null,
            tint = colors.accent,
            modifier = Modifier.size(26.dp),
        )
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title and body are stacked in a column that takes the rest of the row's width, so
            // long bodies wrap rather than overflow.
            Text(
                text = card.title,
                color = colors.textPrimary,
                style = Typography.title,
            )
            Text(
                text = card.body,
                color = colors.textSecondary,
                style = Typography.body,
            )
        }
    }
}

// ---- from SetupWizardScene.8.kt ----
@Composable
private fun WelcomePageContent(colors: ThemeColors, status: String) {
    BrandHero()
    PageTitle("Welcome to RenleVo")
    pageSubtitle("Your music, from your own server, on every device. A few screens set up the things people most often miss; everything here also lives in Settings.")
    // status is the server name passed down from SetupWizardScene, shown as the detail line of the
    // Connected row.
    WizardCard { ConnectedStatus(colors, status) }
}

@Composable
private fun ScrobblingPageContent(content: @Composable () -> Unit) {
    PageIntro(
        Icons.Filled.GraphicEq, "Scrobbling",
        "Link Last.fm or ListenBrainz and every play, on any device, counts. You can link one, both, or neither.",
    )
    // The caller's content composes right after the intro, inside WizardPage's centred column.
    content()
}

@Composable
private fun PlaybackPageContent(colors: ThemeColors, settings: DesktopSettingsSnapshot, onChange: (DesktopSettingsSnapshot) -> Unit) {
    PageIntro(Icons.Filled.Speed, "Playback", "How much data a stream costs you, per connection.")

    WizardCard {
        // Only streamQuality changes in the copied snapshot; every other field passes through
        // unchanged.
        SubPickerRow(
            label = "Wi-Fi quality",
            selected = settings.streamQuality,
            options = AudioQuality.entries,
            toText = { it.label },
        ) { onChange(settings.copy(streamQuality = it)) }
        Text("Maximum bitrate the server is asked to send.", color = colors.textSecondary, style = Typography.caption)
    }

    // Separate card for Direct Playback: a heading row, an explanation and the toggle.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.cardRadius()))
            .background(colors.surface)
            .border(1.dp, colors.accent.copy(alpha = 0.35f), RoundedCornerShape(AppShapes.cardRadius()))
            .padding(Dimens.cardPadding()),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing()),
    ) {
        // A small accent heading marks this card apart from the quality card above it.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Filled.Speaker, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.accent)
            Text("For audiophiles", color = colors.accent, style = Typography.caption)
        }
        Text(
            "Direct Playback asks your server for the untouched file and turns off the equalizer, ReplayGain and crossfade. " +
                "It is here for wired DACs and good speakers, where those are exactly the things you do not want.",
            color = colors.textSecondary,
            style = Typography.caption,
        )
        // Toggling flips only directPlayback in the copy. The equalizer, ReplayGain and crossfade
        // settings themselves are not written here.
        SettingControls.switchRow(
            label = "Direct Playback",
            subtitle = null,
            checked = settings.directPlayback,

            onChange = { onChange(settings.copy(directPlayback = it)) },
        )
    }
}

// ---- from SetupWizardScene.9.kt ----
@Composable
private fun homeTilesPage(
    settings: DesktopSettingsSnapshot,
    colors: ThemeColors,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) {
    // The preview below reads the same homeTileDensity field that TileSizeRow writes, so it
    // updates as soon as the caller feeds back the new snapshot.
    PageIntro(Icons.Filled.GridView, "Home tiles",
        "How big Home draws its covers. Compact fits more of Home on one screen.")

    // Live preview driven by the same setting this step writes through.
    HomeTilesWizardPreview(settings.homeTileDensity)

    WizardCard {
        TileSizeRow(colors, settings, onChange)
    }

    // COMPACT gets the smaller-covers text; every other ArtworkSize gets the full-size text.
    val description = if (settings.homeTileDensity == ArtworkSize.COMPACT) {
        "Smaller covers, so more shelves fit on one screen. The featured " +
            "banner stays large."
    } else {
        "Today's covers, at full size. This is the Home RenleVo ships with."
    }
    // Centred to match the page's intro and footer text.
    Text(
        text = description,
        color = colors.secondaryText(),
        style = Typography.description,
        textAlign = TextAlign.Center,
    )

    PageFooter("You can change this later in Settings, Appearance, or " +
        "from Customise Home on the Home screen.")
}

@Composable
private fun artworkTreatmentPreview(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
    colors: ThemeColors,
) {
    // The current treatment marks which option the chooser shows as selected.
    val treatment = settings.artworkTreatment
    // Keyed on settings and onChange, so each new snapshot gives a new lambda that compares
    // against the current treatment rather than an old one.
    val select = remember(settings, onChange) {
        { chosen: ArtworkTreatment ->
            applyArtworkTreatment(settings, onChange, chosen)
        }
    }
    // The chooser reports a choice through select, including a press on the option already
    // selected.
    ArtworkTreatmentChooser(treatment, select)
    Text(
        text = "Squared or Filled, for Artist and Album pages.",
        modifier = Modifier.fillMaxWidth(),
        color = colors.secondaryText(),
        style = Typography.caption,
    )
}

// The artist/album page top (Squared or Filled).
@Composable
private fun artworkTreatmentPage(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
    colors: ThemeColors,
) {
    // The chooser itself sits in a WizardCard between the intro and the footer.
    PageIntro(Icons.Filled.Image, "Artists and albums",
        "How the top of an artist or album page looks.")
    WizardCard { artworkTreatmentPreview(settings, onChange, colors) }
    PageFooter("You can change this later in Settings, Appearance and Language.")
}

// Only writes back when the chosen treatment differs from the current one.
private fun applyArtworkTreatment(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
    treatment: ArtworkTreatment,
) {
    // Pressing the option already selected sends nothing. Otherwise withModel sets both artwork
    // treatment fields, so artist and album pages change together.
    if (treatment != settings.artworkTreatment) {
        onChange(settings.withModel(treatment))
    }
}

private fun applyCoverSize(
    onChange: (DesktopSettingsSnapshot) -> Unit,
    settings: DesktopSettingsSnapshot,
    look: ArtworkTint,
) {
    // Stores the tint's storageKey string in artworkLookRaw, not the enum value.
    onChange(settings.copy(artworkLookRaw = look.storageKey))
}

// The strength is passed through ArtworkTint before it is stored.
private fun applyCoverScale(
    onChange: (DesktopSettingsSnapshot) -> Unit,
    settings: DesktopSettingsSnapshot,
    strength: Double,
) {
    // What gets stored is whatever ArtworkTint.normalizeStrength returns for the chosen value, not
    // the raw value.
    onChange(settings.copy(artworkTintStrength = ArtworkTint.normalizeStrength(strength)))
}

@Composable
private fun artworkLookPreview(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) {
    val treatment = settings.artworkTreatment
    // The stored raw string goes to the chooser as it is, alongside the current treatment and
    // strength.
    val look = settings.artworkLookRaw
    val strength = settings.artworkTintStrength
    // Both setters are keyed on onChange and settings, so each write copies the latest snapshot
    // instead of reverting fields changed meanwhile.
    val setLook = remember(onChange, settings) {
        { chosen: ArtworkTint -> applyCoverSize(onChange, settings, chosen) }
    }
    val setStrength = remember(onChange, settings) {
        { value: Double -> applyCoverScale(onChange, settings, value) }
    }
    // The chooser receives the current values and the two setters, and writes only through those
    // setters.
    ArtworkLookChooser(treatment, look, strength, setLook, setStrength)
}

@Composable
private fun largerGridsToggle(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) {
    val title = "Larger artwork in grids"
    val subtitle = "Album, artist and playlist grids show fewer, bigger covers."
    val checked = settings.largerGridArtwork
    // Keyed on the snapshot, so toggling copies the current settings and changes only
    // largerGridArtwork.
    val change = remember(onChange, settings) {
        { newValue: Boolean ->
            onChange(settings.copy(largerGridArtwork = newValue))
        }
    }
    // switchRow is given its arguments by position: label, subtitle, checked state and change
    // handler.
    SettingControls.switchRow(title, subtitle, checked, change)
}

@Composable
private fun artworkLookPage2(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) {
    PageIntro(Icons.Filled.WaterDrop, "Look & Feel",
        "The colour behind artist and album pages, and how big grids " +
            "draw their covers.")
    // The colour chooser and the grid toggle go in separate cards, so the two settings read as
    // unrelated.
    WizardCard { artworkLookPreview(settings, onChange) }
    WizardCard { largerGridsToggle(settings, onChange) }
    PageFooter("You can change this later in Settings, Appearance and " +
        "Language.")
}

@Composable
private fun finalePage2(onTip: (FeatureTarget) -> Unit) {
    // Unlike the other pages, this one has no hero icon, only a title and subtitle above the
    // cards.
    PageTitle("Worth knowing about")
    pageSubtitle("The ones people most often discover months later than they would have liked.")
    // One card per featureCards entry, drawn in list order, all sharing the same callback.
    for (card in featureCards) {
        DiscoveryCardView(card, onTip)
    }
}

private fun invokeTip(
    onTip: (FeatureTarget) -> Unit,
    card: DiscoveryCard,
) {
    // Only the card's target is passed on; its title and body stay here.
    onTip(card.target)
}

// ---- from SetupWizardSceneKt.kt ----
@Composable
private fun AppearancePageContent(
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
    colors: ThemeColors,
) {
    PageIntro(Icons.Filled.Palette, "Make it yours", "The look, and the colour the whole app is built around.")
    WizardCard { appearancePage(settings, onChange, colors) }
    // This column stays outside a WizardCard, so the two animation toggles sit on the page
    // background between the theme card and the accent card.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.sm), horizontalAlignment = Alignment.Start) {
        Text("Album art when the song changes", style = Typography.bodyMd, color = colors.textPrimary)
        // The subtitle is worked out from the toggle's current value, so it changes with the
        // switch.
        LabeledToggleWithArt(
            art = { CoverAnimationArt(ArtworkAnimation.SWIPE) }, title = "Animate artwork when you swipe",
            subtitle = transitionDescription(ArtworkAnimation.SWIPE, settings.animateArtworkOnSwipe),
            checked = settings.animateArtworkOnSwipe,
            onCheckedChange = remember(onChange, settings) { { value -> onChange(settings.copy(animateArtworkOnSwipe = value)) } },
        )
        // Same pattern as the swipe toggle, but it writes only animateArtworkOnChange.
        LabeledToggleWithArt(
            art = { CoverAnimationArt(ArtworkAnimation.CHANGE) }, title = "Animate artwork when the song changes",
            subtitle = transitionDescription(ArtworkAnimation.CHANGE, settings.animateArtworkOnChange),
            checked = settings.animateArtworkOnChange,
            onCheckedChange = remember(onChange, settings) { { value -> onChange(settings.copy(animateArtworkOnChange = value)) } },
        )
    }
    // Last on the page, so the accent colour is chosen after the theme.
    WizardCard { AccentColorPicker(settings, onChange) }
}

/** The theme: System, Light or Dark. */
@Composable
private fun appearancePage(settings: DesktopSettingsSnapshot, onChange: (DesktopSettingsSnapshot) -> Unit, colors: ThemeColors) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Theme", style = Typography.bodyMd, color = colors.textPrimary)
        Spacer(Modifier.weight(1f))
        // The chip shows the current mode's label, lists every ThemeMode entry, and writes only
        // appearance.
        PopupChip(themeLabel(settings.appearance), ThemeMode.entries, ::themeLabel) { onChange(settings.copy(appearance = it)) }
    }
}

/** Names of the Home tile sizes. */
private object LayoutLabels {
    /**
     * The when is exhaustive over ArtworkSize, so a new size fails to compile until it gets a name
     * here.
     */
    fun labelFor(size: ArtworkSize): String = when (size) {
        ArtworkSize.LARGE -> "Large"
        ArtworkSize.COMPACT -> "Compact"
    }
}

/** The lyrics: how the active line is lit, and the line under each one. */
@Composable
private fun LyricsPageContent(settings: DesktopSettingsSnapshot, onChange: (DesktopSettingsSnapshot) -> Unit) {
    val colors = AppTheme.colors
    PageIntro(Icons.Filled.Lyrics, "Lyrics", "Synced lyrics follow the song. Choose how the line being sung stands out.")
    WizardCard {
        // Each picker writes one field of the copied snapshot: karaoke here, lyricsSecondaryLine
        // in the next row.
        SubPickerRow("Active line", KaraokeMode.entries, settings.karaoke, { it.label }) { onChange(settings.copy(karaoke = it)) }
        // secondLineLabel is passed as a function reference, so both the chip and its menu entries
        // use its labels.
        SubPickerRow("Second line", LyricsSecondaryLine.entries, settings.lyricsSecondaryLine, ::secondLineLabel) {
            onChange(settings.copy(lyricsSecondaryLine = it))
        }
        Text("The second line spells each line in Latin letters, for scripts you may not read.", color = colors.textSecondary, style = Typography.caption)
    }
    PageFooter("You can change this later in Settings, Lyrics.")
}

internal fun secondLineLabel(line: LyricsSecondaryLine): String = when (line) {
    LyricsSecondaryLine.OFF -> "Off"
    LyricsSecondaryLine.ROMANIZATION -> "Romanization"
}

/** The keys that move the wizard on: Enter, while the card or something in it has focus. */
internal object SetupWizardKeys {
    /**
     * A KeyDown of NumPadEnter while focused gives true. The KeyUp of the same press gives false,
     * so one press advances one step, not two. Any key while unfocused gives false.
     */
    fun isAdvanceKey(type: KeyEventType, key: Key, focused: Boolean): Boolean =
        focused && type == KeyEventType.KeyDown && (key == Key.Enter || key == Key.NumPadEnter)
}

/** Accent colour editor; falls back to the default accent when none is set. */
@Composable
private fun AccentColorPicker(settings: DesktopSettingsSnapshot, onChange: (DesktopSettingsSnapshot) -> Unit) {
    // A null accentHex means no accent is set. The picker then shows the built-in default, and
    // nothing is written back until the user picks a colour.
    val current = settings.accentHex ?: "FB9C2A"
    SettingsColorRow(
        currentHex = current,
        onHexChange = remember(onChange, settings) { { hex -> onChange(settings.copy(accentHex = hex)) } },
    )
}

@Composable
private fun TileSizeRow(
    colors: ThemeColors,
    settings: DesktopSettingsSnapshot,
    onChange: (DesktopSettingsSnapshot) -> Unit,
) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    Text("Tile Size", style = Typography.bodyMd, color = colors.textPrimary)
    Spacer(Modifier.weight(1f))
    // labelOf is remembered without keys because it depends on nothing here. onSelect is rebuilt
    // for each new snapshot so it copies current settings.
    PopupChip(
        entries = ArtworkSize.entries,
        label = LayoutLabels.labelFor(settings.homeTileDensity),
        labelOf = remember { { size: ArtworkSize -> LayoutLabels.labelFor(size) } },
        onSelect = remember(onChange, settings) { { size -> onChange(settings.copy(homeTileDensity = size)) } },
    )
}

// ---- from SetupWizardScene.4.kt ----

// ── Home Tiles preview ──────────────────────────────────────────────────────

@Composable
private fun HomeTilesWizardPreview(tileSize: ArtworkSize) {
    val colors = AppTheme.colors
    // cardWidth and textSize are ArtworkSize functions applied to base values of 180 and of 13 and
    // 11. Their results set the tile width and text sizes.
    val targetDp = tileSize.cardWidth(180f).dp
    // Animates over 250 ms toward the new width whenever the density changes, so switching size in
    // the chip visibly resizes the tiles.
    val animDp by animateDpAsState(targetDp, tween(250))
    val titleSp = tileSize.textSize(13f)
    val subtitleSp = tileSize.textSize(11f)

    // The preview gets its own rounded surface and padding, inside the page but outside any
    // WizardCard.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.cardRadius())).background(colors.surface).padding(Dimens.spacing()),
        verticalArrangement = Arrangement.spacedBy(Dimens.gap()),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Icon(Icons.Filled.Visibility, null, Modifier.size(11.dp), tint = colors.accent)
            Text("Preview", color = colors.accent, style = AppTypography.caption)
        }
        Text("Recently Added", color = colors.textPrimary, style = AppTypography.title.copy(fontSize = 15.sp))
        // wrapContentWidth(unbounded = true) lets each tile keep its full width even when the row
        // runs out of space. clipToBounds then cuts off whatever runs past the card's edge,
        // instead of the tiles squeezing.
        Row(modifier = Modifier.fillMaxWidth().clipToBounds(), horizontalArrangement = Arrangement.spacedBy(Dimens.spacing()), verticalAlignment = Alignment.Top) {
            // step here is a PreviewTile, not a SetupStep.
            previewTiles.forEach { step ->

                Column(
                    modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true).width(animDp),
                    verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start,
                ) {
                    // For hue 0.55 the gradient runs at 198 degrees, from a lighter corner
                    // (saturation 0.55, value 0.72) to a darker one (0.70, 0.38). The icon is 28%
                    // of the tile, so a 100 dp tile gets a 28 dp icon.
                    Box(
                        modifier = Modifier.size(animDp).clip(RoundedCornerShape(8.dp))
                            .background(Brush.linearGradient(listOf(Color.hsv(step.hue * 360f, 0.55f, 0.72f), Color.hsv(step.hue * 360f, 0.70f, 0.38f)))),
                        contentAlignment = Alignment.Center,
                    ) { Icon(step.icon, null, Modifier.size(animDp * 0.28f), tint = Color.White.copy(alpha = 0.9f)) }
                    // maxLines = 1 keeps the text from growing the tile vertically as its width
                    // animates down.
                    Text(step.title, color = colors.textPrimary, maxLines = 1, style = AppTypography.title.copy(fontSize = titleSp.sp))
                    Text(step.description, color = colors.textSecondary, maxLines = 1, style = AppTypography.caption.copy(fontSize = subtitleSp.sp))
                }
            }
        }
    }
}
