/*
 * Runs a selection-bar action chosen by position: either refreshing the bar, or entering selection
 * mode when not already in it.
 */
package app.downloads

import android.view.View
import com.telsara.app.ui.downloads.DownloadsFragment

class DownloadsViewAction(
    private val caller: DownloadsFragment,
    private val view: View,
    private val position: Int
) : () -> Any?
{
    override fun invoke(): Any? {
        when (position) {
            0 -> {
                caller.updateSelectionBar(view)
            }
            else -> {
                caller.adapter.apply {
                    // If selection mode is already on, nothing happens, so repeated calls do not
                    // redraw the bar.
                    if (!isSelectionMode) {
                        setSelectionMode(true)
                        caller.updateSelectionBar(
                            view
                        )
                    }
                }
            }
        }
        // Returns Unit to satisfy the () -> Any? type.
        return Unit
    }
}
