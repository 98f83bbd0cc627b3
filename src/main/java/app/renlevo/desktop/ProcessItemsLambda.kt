/*
 * Runs view model item processing with the targets fixed at construction, passing the caller's
 * progress callback through.
 */
package app.renlevo.desktop

internal class ProcessItemsLambda(
    private val viewModel: DesktopViewModel,
    private val targets: List<String>,
) {
    suspend operator fun invoke(items: List<String>, onProgress: (String, Int) -> Unit) {
        viewModel.processItems(items, targets, onProgress)
    }
}
