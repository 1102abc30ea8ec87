package app.downloads.ui

import android.view.View
import app.data.download.DownloadedItem
import com.google.android.material.card.MaterialCardView

/**
 * In selection mode a tap on a card (code 0 active, 1 completed) adds the item to the selection
 * or removes it; the card's checked state follows and the screen is told.
 */
class SelectionToggleClickListener(
    private val adapter: DownloadListAdapter,
    private val item: DownloadedItem,
    private val card: MaterialCardView,
    @Suppress("UNUSED_PARAMETER") code: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!adapter.selectedItems.remove(item)) adapter.selectedItems.add(item)
        card.isChecked = adapter.selectedItems.contains(item)
        adapter.onSelectionChanged()
    }
}
