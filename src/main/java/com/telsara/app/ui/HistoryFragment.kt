/*
 * Shows a grid screen for the watch history stored in the app database (watch_history, through
 * ContentRepository), with a skeleton placeholder and an empty state whose button acts as back.
 * onViewCreated binds the views, builds the card adapter with the open and remove actions, and
 * sizes the grid by form factor. It then calls loadHistory, which reads the history on the IO
 * dispatcher (fetchHistory) and switches to Main to show the cards or the error.
 */
package com.telsara.app.ui

import app.vod.MoviesAdapter
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.db.tasks.ContentRepository
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.widget.SkeletonLayout
import com.telsara.app.util.FormFactor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class HistoryFragment : Fragment() {

    lateinit var rvHistory: RecyclerView
    lateinit var skeletonLayout: SkeletonLayout
    lateinit var tvError: TextView
    lateinit var layoutEmptyState: View
    lateinit var emptyIcon: ImageView
    lateinit var emptyTitle: TextView
    lateinit var emptySubtitle: TextView
    lateinit var emptyCta: TextView
    lateinit var historyAdapter: MoviesAdapter

    /**
     * Lazy, so requireContext is called only on first use, after the fragment is attached. That
     * first use happens inside loadHistory's IO coroutine.
     */
    val repository by lazy {
        ContentRepository(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    lateinit var btnClearHistory: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        rvHistory = view.findViewById(R.id.rv_history)
        skeletonLayout = view.findViewById(R.id.skeleton_layout)
        tvError = view.findViewById(R.id.tv_error)
        btnClearHistory = view.findViewById(R.id.btn_clear_history)
        
        layoutEmptyState = view.findViewById(R.id.layout_empty_state)
        emptyIcon = view.findViewById(R.id.empty_icon)
        emptyTitle = view.findViewById(R.id.empty_title)
        emptySubtitle = view.findViewById(R.id.empty_subtitle)
        emptyCta = view.findViewById(R.id.empty_cta)

        // The button goes through the back dispatcher, so it behaves exactly like a system back
        // press.
        emptyCta.setOnClickListener { 
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        // The clear button is always hidden, and its click listener below does nothing.
        btnClearHistory.visibility = View.GONE

        // The VOD card adapter in landscape cards, which show each entry's progress and time
        // text: a tap opens the entry (HistoryItemClickHandler kind 0), the secondary action
        // takes it out of the history (kind 1).
        historyAdapter = MoviesAdapter(
            HistoryItemClickHandler(this, 0),
            HistoryItemClickHandler(this, 1),
            false,
            true
        )

        // Sets the column count to 6 on TV, 3 on a tablet and 2 on a phone. Because when is used
        // as an expression, every FormFactor value needs a branch here.
        val spanCount = when (FormFactor.of(requireContext())) {
            FormFactor.TV -> 6
            FormFactor.TABLET -> 3
            FormFactor.PHONE -> 2
        }

        rvHistory.layoutManager = GridLayoutManager(context, spanCount)
        rvHistory.adapter = historyAdapter

        // On TV, handle D-pad input on the grid
        val isTv = try {
            val uiModeManager = requireContext().getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }
        if (isTv) {
            // On D-pad down key-down, focus is requested on the grid and the event counts as
            // consumed only if focus was taken. All other keys return false and pass through.
            rvHistory.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {
                    rvHistory.requestFocus()
                } else false
            }
        }

        // The first load runs only after the layout manager and adapter are attached.
        loadHistory()

        btnClearHistory.setOnClickListener { }
    }

    fun loadHistory() {
        // Resets the screen to its loading state before the read starts: skeleton shown, error and
        // empty state hidden.
        skeletonLayout.showGridSkeleton()
        tvError.visibility = View.GONE
        layoutEmptyState.visibility = View.GONE
        lifecycleScope.launch(Dispatchers.IO) {
            fetchHistory()
        }
    }

    /**
     * Shows the history cards (on Main); an empty history shows the empty state instead.
     */
    fun showHistory(items: List<SearchResponse>) {
        skeletonLayout.hide()
        historyAdapter.replaceItems(items)
        layoutEmptyState.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    /** The history could not be read: the error text replaces the skeleton (on Main). */
    suspend fun showHistoryError() {
        coroutineScope { HistoryRemoveCoroutine(1, this@HistoryFragment).invoke(this) }
    }

    /**
     * Each unit is derived from the previous one by integer division, so values are truncated. For
     * example, 90 minutes is 5,400,000 ms, giving 5,400 s, 90 min and 1 h, so "1h ago". Ten days
     * gives weeks = 1, so "1w ago". Forty days gives weeks = 5 and months = 1, so "1mo ago". A
     * future timestamp gives a negative difference and returns "Just now".
     */
    fun timeAgo(timestamp: Long): String {
        val diff = System.currentTimeMillis() - timestamp
        val seconds = diff / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        val weeks = days / 7
        val months = days / 30
        val years = days / 365

        return when {
            seconds < 60 -> "Just now"
            minutes < 60 -> "${minutes}m ago"
            hours < 24 -> "${hours}h ago"
            days < 7 -> "${days}d ago"
            days < 30 -> "${weeks}w ago"
            // Months use 30-day blocks and years use 365-day blocks. So 400 days gives months = 13
            // and years = 1, which returns "1y ago".
            days < 365 -> "${months}mo ago"
            else -> "${years}y ago"
        }
    }
}
