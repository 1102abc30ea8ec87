/*
 * Turns one of three fixed argument triples into a single-argument function, so a caller holding
 * only one value can finish the work. Kinds 0 and 1 cast the stored objects and the incoming link,
 * then forward them to a static handler on the matching provider class and return its result. Any
 * other kind treats the value as the full download list and redraws the downloads screen from it.
 * It then starts a background event fetch on the view model.
 */
package com.telsara.app.providers

import android.view.View
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.ui.EventFetchBlock
import com.telsara.app.ui.downloads.DownloadsFragment
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Single-argument callback shared by several call sites; [kind] picks the body:
 * 0 and 1 pass an extracted link to the MovieBox providers, anything else
 * refreshes the downloads screen with a new list.
 */
class ProviderCallback(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : (Any?) -> Any? {

    /**
     * The suppression covers the List<DownloadedItem> cast. A list of another element type passes
     * here and only fails later, when its items are read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> return DirectMovieBoxProvider.handleDirectLink(
                first as DirectMovieBoxProvider.DirectStream,
                second as DirectMovieBoxProvider,
                third as DirectMovieBoxProvider.DirectDub,
                value as ExtractorLink
            )
            1 -> return MovieBoxProvider.handleStreamLink(
                first as MovieBoxProvider.Media.Data.Streams,
                second as MovieBoxProvider,
                third as MovieBoxProvider.Dub,
                value as ExtractorLink
            )
            else -> {
                // The slots are read by position, so this kind needs the fragment, recycler view
                // and root view in that order.
                val fragment = first as DownloadsFragment
                val recyclerView = second as RecyclerView
                val view = third as View
                val list = value as List<DownloadedItem>
                // The fragment keeps the unsorted list, and only the adapter receives the sorted
                // order.
                fragment.allDownloads = list
                val sorted = fragment.sortDownloads(list)
                fragment.adapter.submitList(sorted)

                val empty = list.isEmpty()
                fragment.layoutEmpty.visibility = if (empty) View.VISIBLE else View.GONE
                recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
                // The safe call lets a layout without the chip group or retry button skip that
                // step instead of throwing.
                view.findViewById<View>(R.id.chip_group_sort)?.visibility =
                    if (empty) View.GONE else View.VISIBLE

                // The retry button is only shown while at least one download has failed
                val hasFailed = list.any { it.downloadState == DownloadStatus.FAILED }
                view.findViewById<View>(R.id.btn_retry_failed)?.visibility =
                    if (hasFailed) View.VISIBLE else View.GONE

                // The empty-state icon and texts are only set here. With a non-empty list they
                // keep their old values and are hidden through layoutEmpty.
                if (empty) {
                    fragment.emptyIcon.setImageResource(R.drawable.ic_download)
                    fragment.emptyIcon.alpha = 0.35f
                    fragment.emptyTitle.text = fragment.getString(R.string.empty_downloads_title)
                    fragment.emptySubtitle.text = fragment.getString(R.string.empty_downloads_subtitle)
                    fragment.emptyCta.text = fragment.getString(R.string.empty_cta_browse)
                    fragment.emptyCta.visibility = View.VISIBLE
                }

                val viewModel = fragment.viewModel
                // The fetch runs on the IO dispatcher in the view model's scope, so it is
                // cancelled when the view model is cleared. Unit is returned without waiting for
                // it.
                viewModel.viewModelScope.launch(Dispatchers.IO) { EventFetchBlock(2, viewModel).execute() }
                return Unit
            }
        }
    }
}
