package tasks

import com.telsara.app.ui.home.HeroAdapter
import com.telsara.app.ui.home.HeroViewHolder2

/**
 * The hero carousel's auto-scroll step, posted by HeroViewHolder2.scheduleAutoScroll after
 * HeroAdapter.autoScrollDelayMs. Kind 4 (the only kind posted) moves the pager one page on,
 * wrapping from the last page to the first, and schedules the next step. instant moves without
 * the page animation.
 */
class HeroAutoScrollTask(
    private val kind: Int,
    private val holder: HeroViewHolder2,
    private val adapter: HeroAdapter,
    private val instant: Boolean
) : Runnable {
    override fun run() {
        when (kind) {
            4 -> {
                // This task is done; the next one is set by scheduleAutoScroll below.
                if (adapter.autoScrollTask === this) adapter.autoScrollTask = null
                val count = adapter.items.size
                if (count <= 1) return
                val next = (holder.pager.currentItem + 1) % count
                holder.pager.setCurrentItem(next, !instant)
                holder.scheduleAutoScroll()
            }
        }
    }
}
