/*
 * Shows every download as a sorted list of rows, with series episodes (season above zero) gathered
 * under one header per title, plus storage usage and bulk and per-row actions that are passed to
 * DownloadsViewModel. Each update from the view model's item list is cached in items and turned
 * into rows by buildRows. The rows are rebuilt from that cache whenever the sort, the selection or
 * a group's collapsed state changes. The selectedKeys set feeds both the adapter's selection and
 * buildRows, which reads collapsed titles from it. updateSelectionBar keeps the action bar and its
 * labels in step with the adapter's selection mode.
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
import downloadlist.DownloadGroupHeader
import downloadlist.DownloadRowItem
import downloadlist.DownloadsAdapter
import downloadlist.DownloadsViewModel
import downloadlist.ListItem
import downloadlist.SortOrder
import downloadmodel.DownloadItem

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

    private lateinit var adapter: DownloadsAdapter
    private val viewModel: DownloadsViewModel by viewModels()

    private var emptyLayout: View? = null
    private var emptyIcon: ImageView? = null
    private var emptyTitle: TextView? = null
    private var emptySubtitle: TextView? = null
    private lateinit var emptyCta: TextView

    /**
     * Keys of rows picked in selection mode, and also the titles of collapsed groups; buildRows
     * and the adapter both read it.
     */
    private val selectedKeys = mutableSetOf<String>()
    /**
     * Latest list from the view model, kept so that sorting or toggling can rebuild the rows
     * without waiting for new data.
     */
    private var items: List<DownloadItem> = emptyList()
    private var sortOrder: SortOrder = SortOrder.DATE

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

        adapter = DownloadsAdapter(
            onPlay = { item -> viewModel.play(item.key) },
            onPause = { item -> viewModel.pause(item.key) },
            onResume = { item -> viewModel.resume(item.key) },
            onRetry = { item -> viewModel.retry(item.key) },
            onDelete = { item -> confirmDelete(item) },
            onToggleSelect = { selectedKeyOf ->
                if (selectedKeys.contains(selectedKeyOf)) selectedKeys.remove(selectedKeyOf) else selectedKeys.add(selectedKeyOf)
                updateSelectionBar(view)
                adapter.selectedItems = selectedKeys.toSet()
            },
            onToggleGroupCollapsed = { groupId ->
                if (selectedKeys.contains(groupId)) selectedKeys.remove(groupId) else selectedKeys.add(groupId)
                adapter.submitList(buildRows(items))
            },
        )

        view.findViewById<View>(R.id.btn_pause_all)?.setOnClickListener { viewModel.pauseAll() }
        view.findViewById<View>(R.id.btn_resume_all)?.setOnClickListener { viewModel.resumeAll() }
        view.findViewById<View>(R.id.btn_delete_all)?.setOnClickListener { viewModel.deleteAll() }
        view.findViewById<View>(R.id.btn_retry_failed)?.setOnClickListener { viewModel.retryAllFailed() }

        // Leaving selection mode drops every picked key before the rows are rebuilt, so no stale
        // checkmarks remain.
        view.findViewById<View>(R.id.btn_select_mode)?.setOnClickListener {
            adapter.selectionMode = !adapter.selectionMode
            if (!adapter.selectionMode) selectedKeys.clear()
            adapter.selectedItems = selectedKeys.toSet()
            updateSelectionBar(view)
            adapter.submitList(buildRows(items))
        }
        // Each bulk action sends the current keys to the view model first and only then clears
        // them and leaves selection mode.
        view.findViewById<View>(R.id.btn_cab_pause)?.setOnClickListener {
            viewModel.pauseMany(selectedKeys)
            selectedKeys.clear()
            adapter.selectionMode = false
            updateSelectionBar(view)
            adapter.submitList(buildRows(items))
        }
        view.findViewById<View>(R.id.btn_cab_resume)?.setOnClickListener {
            viewModel.resumeMany(selectedKeys)
            selectedKeys.clear()
            adapter.selectionMode = false
            updateSelectionBar(view)
            adapter.submitList(buildRows(items))
        }
        // Unlike the pause and resume actions, no rows are resubmitted here; the list changes only
        // when the view model's item observer fires.
        view.findViewById<View>(R.id.btn_cab_delete)?.setOnClickListener {
            viewModel.deleteMany(selectedKeys)
            selectedKeys.clear()
            adapter.selectionMode = false
            updateSelectionBar(requireView())
        }
        view.findViewById<View>(R.id.btn_cab_select_all)?.setOnClickListener {
            // Counts only visible download rows, so episodes in collapsed groups and headers are
            // left out. With 5 visible rows and 2 picked, all 5 keys are added; with 5 picked, a
            // second tap clears the set.
            val allSelectableKeys = adapter.currentList.filterIsInstance<DownloadRowItem>().count()
            if (selectedKeys.size < allSelectableKeys) {
                adapter.currentList.filterIsInstance<DownloadRowItem>().forEach { selectedKeys.add(it.item.key) }
            } else {
                selectedKeys.clear()
            }
            adapter.selectedItems = selectedKeys.toSet()
            updateSelectionBar(view)
            adapter.submitList(buildRows(items))
        }

        chipSort?.setOnCheckedStateChangeListener { _, checkedIds ->
            val selectedId = checkedIds.firstOrNull()
            sortOrder = when (selectedId) {
                R.id.chip_sort_date -> SortOrder.DATE
                R.id.chip_sort_name -> SortOrder.TITLE
                R.id.chip_sort_size -> SortOrder.SIZE
                else -> return@setOnCheckedStateChangeListener
            }
            adapter.submitList(buildRows(items))
        }

        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        // Empty data hides the list and shows the empty layout, and the selection bar is refreshed
        // because the count of selectable rows may have changed.
        viewModel.items.observe(viewLifecycleOwner) { data ->
            items = data
            adapter.submitList(buildRows(data))
            val hasItems = data.isNotEmpty()
            rv.isVisible = hasItems
            emptyLayout?.isVisible = !hasItems
            updateSelectionBar(view)
        }
        viewModel.storage.observe(viewLifecycleOwner) { stats ->
            val context = storageText.context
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
    private fun updateSelectionBar(view: View) {
        val cab = view.findViewById<View>(R.id.layout_selection_cab) ?: return
        val tvCount = view.findViewById<TextView>(R.id.tv_selected_count)
        val btnSelectMode = view.findViewById<TextView>(R.id.btn_select_mode)
        val btnSelectAll = view.findViewById<TextView>(R.id.btn_cab_select_all)
        
        if (adapter.selectionMode) {
            cab.isVisible = true
            val count = adapter.selectedItems.size
            tvCount?.text = getString(R.string.download_selected_count, count)
            btnSelectMode?.text = getString(R.string.action_cancel)
            val totalSelectable = adapter.currentList.filterIsInstance<DownloadRowItem>().count()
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
    private fun buildRows(list: List<DownloadItem>): ArrayList<ListItem> {
        val comparator = when (sortOrder) {
            SortOrder.DATE -> compareByDescending<DownloadItem> { it.createdAt }
            // Title sorting ignores case, and date and size sort newest and largest first.
            SortOrder.TITLE -> compareBy<DownloadItem> { it.title.lowercase() }
            SortOrder.SIZE -> compareByDescending<DownloadItem> { it.totalBytes }
        }
        val sorted = list.sortedWith(comparator)
        
        val ungrouped = sorted.filter { it.season <= 0 }
        val groupedRaw = sorted.filter { it.season > 0 }
        
        val groupedMap = groupedRaw.groupBy { it.title }
        
        val finalRows = ArrayList<ListItem>()
        ungrouped.forEach {
            finalRows.add(DownloadRowItem(it))
        }
        
        // Titles kept in selectedKeys are collapsed: only their header is shown.
        for ((title, eps) in groupedMap) {
            val expanded = !selectedKeys.contains(title)
            finalRows.add(
                DownloadGroupHeader(
                    groupId = title,
                    title = title,
                    itemCount = eps.size,
                    totalBytes = eps.sumOf { it.totalBytes },
                    isExpanded = expanded
                )
            )
            if (expanded) {
                // Inside a group the chosen sort is replaced by season and then episode order; for
                // example, S2E1, S1E3 and S1E1 become S1E1, S1E3, S2E1.
                eps.sortedWith(compareBy<DownloadItem>({ it.season }, { it.episode })).forEach {
                    finalRows.add(DownloadRowItem(it))
                }
            }
        }
        return finalRows
    }

    /**
     * Deletes only after the positive button is pressed; the negative button has no listener and
     * just closes the dialog.
     */
    private fun confirmDelete(item: DownloadItem) {
        AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(getString(R.string.download_confirm_delete_title))
            .setMessage(getString(R.string.download_confirm_delete_message, item.title))
            .setPositiveButton(getString(R.string.download_action_delete)) { _, _ ->
                viewModel.delete(item.key)
            }
            .setNegativeButton(getString(R.string.action_cancel), null)
            .show()
    }
}
