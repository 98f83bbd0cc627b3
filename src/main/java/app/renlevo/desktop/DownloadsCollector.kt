/*
 * Each emitted list of download records writes one "downloads" log entry.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DownloadRecord
import kotlinx.coroutines.flow.FlowCollector

private class DownloadsCollector(private val app: AppContext) : FlowCollector<List<DownloadRecord>> {
    override suspend fun emit(value: List<DownloadRecord>) { AppLog.log("downloads") }
}
