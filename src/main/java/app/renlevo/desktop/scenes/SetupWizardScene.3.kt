package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import app.renlevo.desktop.AppTheme

// Steps shown by the setup wizard.
private val steps: List<SetupStep> = emptyList()

@Composable
private fun WelcomePage(text: String) {
    val colors = AppTheme.colors
    // Every page renders its content inside wizardPage, so all wizard steps share one page frame.
    wizardPage {
        WelcomePageContent(colors, text)
    }
}

@Composable
private fun ScrobblingPage(content: @Composable () -> Unit) {
    wizardPage {
        ScrobblingPageContent(content)
    }
}

/**
 * Holds no settings state of its own, so the caller must pass each value from onSettingsChange
 * back in as settings for the change to show.
 */
@Composable
private fun PlaybackPage(settings: PlaybackSettings, onSettingsChange: (PlaybackSettings) -> Unit) {
    val colors = AppTheme.colors
    wizardPage {
        PlaybackPageContent(colors, settings, onSettingsChange)
    }
}

@Composable
private fun LyricsPage(settings: PlaybackSettings, onSettingsChange: (PlaybackSettings) -> Unit) {
    wizardPage {
        LyricsPageContent(settings, onSettingsChange)
    }
}

@Composable
private fun AppearancePage(settings: PlaybackSettings, onSettingsChange: (PlaybackSettings) -> Unit) {
    val colors = AppTheme.colors
    wizardPage {
        AppearancePageContent(settings, onSettingsChange, colors)
    }
}

@Composable
private fun HomeTilesPage(settings: PlaybackSettings, onSettingsChange: (PlaybackSettings) -> Unit) {
    val colors = AppTheme.colors
    wizardPage {
        HomeTilesPageContent(settings, colors, onSettingsChange)
    }
}
