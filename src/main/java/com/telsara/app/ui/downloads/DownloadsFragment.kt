/*
 * Shows every download as a sorted list of rows, with series episodes (season above zero) gathered
 * under one header per title, plus storage usage and bulk and per-row actions that are passed to
 * DownloadsViewModel. Each update from the view model's item list is cached in items and turned
 * into rows by buildListItems. The rows are rebuilt from that cache whenever the sort, the
 * selection mode or a group's collapsed state changes. The picked rows live in the adapter's
 * selectedItems; the selectedKeys set holds the collapsed titles that buildListItems reads.
 * updateSelectionBar keeps the action bar and its labels in step with the adapter's selection mode.
 */
package com.telsara.app.ui.downloads

import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.telsara.app.R
import android.os.StatFs
import androidx.lifecycle.viewModelScope
import app.data.download.DownloadedItem
import app.downloads.ui.DownloadActionCallback
import app.downloads.ui.DownloadFragmentAction
import app.downloads.ui.DownloadListAdapter
import app.downloads.ui.DownloadListItem
import app.downloads.ui.DownloadsViewModel
import app.downloads.ui.SeriesHeader
import app.downloads.ui.cancelQueued
import app.downloads.ui.deleteDownload
import app.downloads.ui.pauseDownload
import app.downloads.ui.queueResumeDownload
import app.downloads.ui.resumePausedDownloads
import app.downloads.ui.retryFailedDownloads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Downloads screen.
 *
 * Lists all downloads with per-row actions (play / pause / resume / retry / delete), bulk actions,
 * a selection mode, sorting and storage usage. Series episodes are grouped under one header per title.
 */
class DownloadsFragment : Fragment() {

    companion object {
        fun newInstance(): DownloadsFragment = DownloadsFragment()
    }

    lateinit var adapter: DownloadListAdapter
    val viewModel: DownloadsViewModel by viewModels()

    private var emptyLayout: View? = null
    internal var emptyIcon: ImageView? = null
    internal var emptyTitle: TextView? = null
    internal var emptySubtitle: TextView? = null
    internal lateinit var emptyCta: TextView

    /**
     * Titles of collapsed groups, read by buildListItems.
     */
    val selectedKeys = mutableSetOf<String>()
    /**
     * Latest list from the view model, kept so that sorting or toggling can rebuild the rows
     * without waiting for new data.
     */
    var items: List<DownloadedItem> = emptyList()
    /** DownloadComparator's modes: 0 title, 1 size, 2 date. */
    internal var sortOrder: Int = 2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_downloads, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rv = view.findViewById<RecyclerView>(R.id.rv_downloads)
        emptyLayout = view.findViewById(R.id.layout_empty)
        emptyIcon = view.findViewById(R.id.empty_icon)
        emptyTitle = view.findViewById(R.id.empty_title)
        emptySubtitle = view.findViewById(R.id.empty_subtitle)
        emptyCta = view.findViewById(R.id.empty_cta)
        val storageText = view.findViewById<TextView>(R.id.tv_storage_used)
        val storageBar = view.findViewById<ProgressBar>(R.id.progress_storage)
        val chipSort = view.findViewById<ChipGroup>(R.id.chip_group_sort)

        // The empty-state button only leaves the screen through the normal back navigation.
        emptyCta.setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        // Play, delete and pause/resume go through DownloadActionCallback's kinds 0, 1 and 3, and
        // a header tap through its key toggle; the adapter keeps the row selection itself.
        adapter = DownloadListAdapter(
            onItemClick = { },
            onPlayClick = DownloadActionCallback(this, 0),
            onRemoveClick = DownloadActionCallback(this, 1),
            onPauseToggle = DownloadActionCallback(this, 3),
            onGroupToggle = DownloadActionCallback(this, 4),
            onEnterSelection = DownloadFragmentAction(this, view, 1),
            onSelectionChanged = DownloadFragmentAction(this, view, 0),
        )

        view.findViewById<View>(R.id.btn_pause_all)?.setOnClickListener { viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.cancelQueued() } }
        view.findViewById<View>(R.id.btn_resume_all)?.setOnClickListener { viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.resumePausedDownloads() } }
        view.findViewById<View>(R.id.btn_delete_all)?.setOnClickListener { items.forEach { viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.deleteDownload(it) } } }
        view.findViewById<View>(R.id.btn_retry_failed)?.setOnClickListener { viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.retryFailedDownloads() } }

        // Leaving selection mode drops every picked key before the rows are rebuilt, so no stale
        // checkmarks remain.
        view.findViewById<View>(R.id.btn_select_mode)?.setOnClickListener {
            adapter.selectionMode = !adapter.selectionMode
            if (!adapter.selectionMode) adapter.selectedItems.clear()
            updateSelectionBar(view)
            adapter.submitList(buildListItems(items))
        }
        // Each bulk action sends the current keys to the view model first and only then clears
        // them and leaves selection mode.
        view.findViewById<View>(R.id.btn_cab_pause)?.setOnClickListener {
            adapter.selectedItems.toList().forEach { viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.pauseDownload(it) } }
            adapter.selectedItems.clear()
            adapter.selectionMode = false
            updateSelectionBar(view)
            adapter.submitList(buildListItems(items))
        }
        view.findViewById<View>(R.id.btn_cab_resume)?.setOnClickListener {
            adapter.selectedItems.toList().forEach { item -> item.videoUrl?.let { url -> viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.queueResumeDownload(item, url) } } }
            adapter.selectedItems.clear()
            adapter.selectionMode = false
            updateSelectionBar(view)
            adapter.submitList(buildListItems(items))
        }
        // Unlike the pause and resume actions, no rows are resubmitted here; the list changes only
        // when the view model's item observer fires.
        view.findViewById<View>(R.id.btn_cab_delete)?.setOnClickListener {
            adapter.selectedItems.toList().forEach { viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.deleteDownload(it) } }
            adapter.selectedItems.clear()
            adapter.selectionMode = false
            updateSelectionBar(requireView())
        }
        view.findViewById<View>(R.id.btn_cab_select_all)?.setOnClickListener {
            // Counts only visible download rows, so episodes in collapsed groups and headers are
            // left out. With 5 visible rows and 2 picked, all 5 keys are added; with 5 picked, a
            // second tap clears the set.
            val allSelectableKeys = adapter.currentList.filterIsInstance<DownloadListItem.Item>().count()
            if (adapter.selectedItems.size < allSelectableKeys) {
                adapter.currentList.filterIsInstance<DownloadListItem.Item>().forEach { adapter.selectedItems.add(it.item) }
            } else {
                adapter.selectedItems.clear()
            }
            updateSelectionBar(view)
            // The rows are unchanged, so they are rebound for their checked state.
            adapter.notifyDataSetChanged()
        }

        chipSort?.setOnCheckedStateChangeListener { _, checkedIds ->
            val selectedId = checkedIds.firstOrNull()
            sortOrder = when (selectedId) {
                R.id.chip_sort_date -> 2
                R.id.chip_sort_name -> 0
                R.id.chip_sort_size -> 1
                else -> return@setOnCheckedStateChangeListener
            }
            adapter.submitList(buildListItems(items))
        }

        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        // Empty data hides the list and shows the empty layout, and the selection bar is refreshed
        // because the count of selectable rows may have changed.
        viewModel.downloadsLiveData.observe(viewLifecycleOwner) { data ->
            items = data
            adapter.submitList(buildListItems(data))
            val hasItems = data.isNotEmpty()
            rv.isVisible = hasItems
            emptyLayout?.isVisible = !hasItems
            updateSelectionBar(view)
        }
        // Used is the downloads' stored size, free is what the files folder's volume has left.
        viewModel.downloadsLiveData.observe(viewLifecycleOwner) { list ->
            val context = storageText.context
            val stats = object {
                val totalBytes = list.sumOf { it.fileSizeBytes }
                val availableBytes = StatFs(context.filesDir.path).availableBytes
            }
            storageText.text = context.getString(
                R.string.download_storage_used,
                Formatter.formatFileSize(context, stats.totalBytes),
            )
            // The share is used bytes over used plus free bytes; for example, 30 used and 70 free
            // gives 30. A zero total skips the division and shows 0.
            val progressPercent = if (stats.totalBytes + stats.availableBytes > 0L) {
                ((stats.totalBytes * 100L) / (stats.totalBytes + stats.availableBytes)).toInt().coerceIn(0, 100)
            } else {
                0
            }
            storageBar.progress = progressPercent
        }
    }

    /**
     * Does nothing when the layout has no selection bar. Select-all is hidden once the selected
     * count reaches the number of visible download rows.
     */
    fun updateSelectionBar(view: View) {
        val cab = view.findViewById<View>(R.id.layout_selection_cab) ?: return
        val tvCount = view.findViewById<TextView>(R.id.tv_selected_count)
        val btnSelectMode = view.findViewById<TextView>(R.id.btn_select_mode)
        val btnSelectAll = view.findViewById<TextView>(R.id.btn_cab_select_all)
        
        if (adapter.selectionMode) {
            cab.isVisible = true
            val count = adapter.selectedItems.size
            tvCount?.text = getString(R.string.download_selected_count, count)
            btnSelectMode?.text = getString(R.string.action_cancel)
            val totalSelectable = adapter.currentList.filterIsInstance<DownloadListItem.Item>().count()
            btnSelectAll?.isVisible = count < totalSelectable
        } else {
            cab.isVisible = false
            btnSelectMode?.text = getString(R.string.download_action_select)
        }
    }

    /**
     * Non-series items (season zero or less) come first, as flat rows in the chosen sort order.
     * The series groups follow, in the order their titles first appear in the sorted list, because
     * groupBy keeps first-occurrence order.
     */
    fun buildListItems(list: List<DownloadedItem>): ArrayList<DownloadListItem> {
        val comparator = when (sortOrder) {
            2 -> compareByDescending<DownloadedItem> { it.downloadedAtMs }
            // Title sorting ignores case, and date and size sort newest and largest first.
            0 -> compareBy<DownloadedItem> { it.title.lowercase() }
            else -> compareByDescending<DownloadedItem> { it.fileSizeBytes }
        }
        val sorted = list.sortedWith(comparator)
        
        val ungrouped = sorted.filter { it.season <= 0 }
        val groupedRaw = sorted.filter { it.season > 0 }
        
        val groupedMap = groupedRaw.groupBy { it.title }
        
        val finalRows = ArrayList<DownloadListItem>()
        ungrouped.forEach {
            finalRows.add(DownloadListItem.Item(it))
        }
        
        // Titles kept in selectedKeys are collapsed: only their header is shown.
        for ((title, eps) in groupedMap) {
            val expanded = !selectedKeys.contains(title)
            finalRows.add(
                SeriesHeader(
                    seriesId = title,
                    title = title,
                    episodeCount = eps.size,
                    totalBytes = eps.sumOf { it.fileSizeBytes },
                    expanded = expanded
                )
            )
            if (expanded) {
                // Inside a group the chosen sort is replaced by season and then episode order; for
                // example, S2E1, S1E3 and S1E1 become S1E1, S1E3, S2E1.
                eps.sortedWith(compareBy<DownloadedItem>({ it.season }, { it.episode })).forEach {
                    finalRows.add(DownloadListItem.Item(it))
                }
            }
        }
        return finalRows
    }

    /**
     * Deletes only after the positive button is pressed; the negative button has no listener and
     * just closes the dialog.
     */
    fun confirmDelete(item: DownloadedItem) {
        AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(getString(R.string.download_confirm_delete_title))
            .setMessage(getString(R.string.download_confirm_delete_message, item.title))
            .setPositiveButton(getString(R.string.download_action_delete)) { _, _ ->
                viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.deleteDownload(item) }
            }
            .setNegativeButton(getString(R.string.action_cancel), null)
            .show()
    }
}
