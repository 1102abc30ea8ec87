/*
 * Reacts to text edits in one of two modes chosen by the constructor; only onTextChanged does
 * anything. In mode 0 each edit, unless bar.L is set, removes pending posts of the h1_2 runnable
 * from the bar's handler before posting it again, leaving one queued. In mode 1 the trimmed text
 * becomes the sheet's searchQuery and applyFilter runs on the watched view.
 */
package androidx.leanback.widget

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.telsara.app.ui.downloads.EpisodePickerBottomSheet

class i1_2 : TextWatcher {
    // 0: search bar watcher, 1: episode filter watcher
    @JvmField val mode: Int
    @JvmField val view: View
    @JvmField val target: Any

    constructor(target: EpisodePickerBottomSheet, view: TextView) {
        mode = 1
        this.target = target
        this.view = view
    }

    constructor(view: SearchBar, target: h1_2) {
        mode = 0
        this.view = view
        this.target = target
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        when (mode) {
            0 -> {
                val runnable = target as h1_2
                val bar = view as SearchBar
                val handler = bar.x
                // While bar.L is true, edits post nothing and leave any already pending run in
                // place.
                if (!bar.L) {
                    handler.removeCallbacks(runnable)
                    handler.post(runnable)
                }
            }
            else -> {
                val sheet = target as EpisodePickerBottomSheet
                // A null sequence yields an empty query, and "  ep 3 " is stored as "ep 3".
                val text = sequence?.toString()?.trim() ?: ""
                sheet.searchQuery = text
                sheet.applyFilter(view as TextView)
            }
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(text: Editable?) {}
}
