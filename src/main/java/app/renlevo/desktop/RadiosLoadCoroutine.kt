package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * A null API client skips station creation without error, and navigation to radios still follows.
 */
internal class RadiosLoadCoroutine(private val context: AppContext, val name: String, val streamUrl: String, val homepageUrl: String) {

    suspend fun runSuspend(scope: CoroutineScope) {
        // Failures are swallowed; the radios view is shown either way.
        kotlin.runCatching { context.client?.createRadioStation(name, streamUrl, homepageUrl,) }
        context.navigate(SidebarItem.RADIOS, true,)
    }
}
