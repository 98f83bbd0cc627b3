package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.renlevo.android.model.settings.SettingCategory
import app.renlevo.desktop.AppState
import app.renlevo.desktop.ApplyFlagSetCoroutine
import app.renlevo.desktop.ClearPendingFlagCoroutine
import app.renlevo.desktop.Notices
import app.renlevo.desktop.SaveSettingsAction
import app.renlevo.desktop.SidebarItem
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.StartupDestination
import app.renlevo.desktop.licensing.LicenseManager
import app.renlevo.desktop.tui.TuiMain
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * What is drawn over the whole window: the sheets Settings opens, the setup wizard, and the
 * licence wall or the trial reminder. [onQuit] ends the app (the wall's Quit).
 */
@Composable
fun SettingsOverlays(model: AppState, onQuit: () -> Unit) {
    val overlay by model.settingsOverlay.collectAsState()
    val close = { model.closeSettingsOverlay() }
    when (overlay) {
        SettingsTarget.WHATS_NEW -> WhatsNewSheet(TuiMain.VERSION, { model.openUrl(it) }, close)
        SettingsTarget.KEYBOARD_SHORTCUTS -> KeyboardShortcutsSheet(close)
        SettingsTarget.MORE_FROM_DEVELOPER -> MoreFromDeveloperSheet({ model.openUrl(it) }, close)
        SettingsTarget.ACKNOWLEDGEMENTS -> AcknowledgementsSheet({ model.openUrl(it) }, close)
        SettingsTarget.TIME_MACHINE -> {
            val today = LocalDate.now()
            TimeMachineDialog(today.minusMonths(1), today, { from, to ->
                close()
                model.makeTimeMachinePlaylist(from, to)
            }, close)
        }
        SettingsTarget.YEAR_IN_REVIEW -> {
            val plays by model.playHistory().collectAsState()
            val year = LocalDate.now().year
            YearInReviewScene(YearInReviewData.of(year, plays), onClose = close, onExport = { path ->
                val shared = runCatching { shareExport(path) }
                Notices.Popup.show(
                    shared.fold({ Notices.Popup("Year in Review saved", it.toString()) }, { Notices.Popup("Couldn't save the card", it.message ?: "") }),
                )
            })
        }
        else -> Unit
    }
    val startup by model.startupDestination.collectAsState()
    if (startup == StartupDestination.SETUP_WIZARD) SetupWizardHost(model)
    LicenceHost(model, onQuit)
}

/** The sheets and dialogs Settings opens over the window. */
object SettingsOverlays {
    val sheets = setOf(
        SettingsTarget.WHATS_NEW, SettingsTarget.KEYBOARD_SHORTCUTS, SettingsTarget.MORE_FROM_DEVELOPER,
        SettingsTarget.ACKNOWLEDGEMENTS, SettingsTarget.TIME_MACHINE, SettingsTarget.YEAR_IN_REVIEW,
    )

    /** The product pages the last wizard step's cards open that are not in the app. */
    private val featureUrls = FeatureCatalog.features.mapNotNull { it.url }

    /** Where a wizard card leads: a page of the app, a Settings category, or a web page. */
    fun openFeature(model: AppState, target: FeatureTarget) {
        when (target) {
            FeatureTarget.DOWNLOADS -> model.navigate(SidebarItem.DOWNLOADS)
            FeatureTarget.PLAYBACK_SETTINGS -> model.openSettings(SettingCategory.PLAYBACK)
            FeatureTarget.LYRICS_SETTINGS -> model.openSettings(SettingCategory.LYRICS)
            FeatureTarget.ROCKBOX_PAGE -> model.openUrl(featureUrls.first { it.endsWith("/rockbox") })
            FeatureTarget.MIXES_PLUGIN -> model.openUrl(featureUrls.first { it.endsWith("/mixes-plugin") })
        }
    }
}

/**
 * The setup wizard over the window, once: it raises itself when the wizard is pending and clears
 * the pending mark; Skip or Done marks it completed. Each choice is saved as it is made.
 */
@Composable
private fun SetupWizardHost(model: AppState) {
    val settingsState = model.settingsStore.settings.collectAsState()
    val shown = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val config by model.serverConfig.collectAsState()
    LaunchedEffect(Unit) {
        ClearPendingFlagCoroutine(model, settingsState, shown).invokeWithScope(this)
        if (!shown.value) model.dismissStartupDestination()
    }
    if (!shown.value) return
    val finish = {
        shown.value = false
        model.dismissStartupDestination()
        scope.launch { ApplyFlagSetCoroutine(model).invokeWithScope(this) }
        Unit
    }
    SetupWizardScene(
        serverName = config?.let { it.baseUrl.substringAfter("://").trimEnd('/') },
        playbackSettings = DesktopSettingsSnapshot.from(settingsState.value),
        onSettingsChange = { snapshot -> scope.launch { SaveSettingsAction(model, snapshot, settingsState).run() } },
        onFeatureSelected = { target -> SettingsOverlays.openFeature(model, target) },
        onSkip = finish,
        scrobblingContent = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.medium)) {
                LastFmAccountCard(model)
                ListenBrainzAccountCard(model)
            }
        },
    )
}

/** The licence wall in place of the app, or the trial reminder over it, as the licence says. */
@Composable
internal fun LicenceHost(model: AppState, onQuit: () -> Unit) {
    val licence by model.licence.collectAsState()
    val error by model.licenceError.collectAsState()
    val reminderDismissed by model.trialReminderDismissed.collectAsState()
    val state = licence
    // This build is no test build sent to someone, so the wall names no licensee.
    when (licenceScreen(state, reminderDismissed)) {
        LicenceScreen.WALL ->
            showLicenseWall(state, issuedTo = null, checking = false, errorMessage = error, onSubmit = model::activateLicence, onBuy = { model.openUrl(BUY_URL) }, onQuit = onQuit)
        LicenceScreen.REMINDER -> if (state is LicenseManager.Trial) {
            showTrialReminder(state.daysLeft, checking = false, errorMessage = error, onSubmit = model::activateLicence, onBuy = { model.openUrl(BUY_URL) }, onContinue = model::continueTrial)
        }
        LicenceScreen.NONE -> Unit
    }
}

/** What the window shows of the licence: nothing, the wall in place of the app, or the trial reminder over it. */
enum class LicenceScreen { NONE, WALL, REMINDER }

/** The licence screen for [licence]; the reminder only until it was passed ([reminderDismissed]). */
internal fun licenceScreen(licence: LicenseManager, reminderDismissed: Boolean): LicenceScreen = when (licence) {
    LicenseManager.TrialExpired, is LicenseManager.KeyError -> LicenceScreen.WALL
    is LicenseManager.Trial -> if (reminderDismissed) LicenceScreen.NONE else LicenceScreen.REMINDER
    LicenseManager.NotRequired, LicenseManager.Licensed -> LicenceScreen.NONE
}

/** Whether [licence] stands the wall in place of the app: nothing behind it opens or plays. */
internal fun licenceWallStands(licence: LicenseManager): Boolean = licenceScreen(licence, reminderDismissed = true) == LicenceScreen.WALL

/** The page where RenleVo for Windows is bought. */
private const val BUY_URL = "https://music-player.example/windows"
