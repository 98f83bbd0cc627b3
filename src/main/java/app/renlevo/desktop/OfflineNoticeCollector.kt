/*
 * Shows each string collected from a flow as a short notice with a cloud-off icon, through the
 * ItemContext given at construction; emit simply forwards to showOfflineNotice.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import app.renlevo.desktop.scenes.ItemContext
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineNoticeCollector(private val comms: ItemContext) : FlowCollector<String> {

    override suspend fun emit(value: String) {

        showOfflineNotice(value)

    }

    suspend fun showOfflineNotice(message: String) {

        comms.showShort(message, Icons.Filled.CloudOff)

    }

}
