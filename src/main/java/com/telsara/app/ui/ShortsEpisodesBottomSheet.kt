/*
 * Shows a list of episodes as a grid inside a bottom sheet whose size and placement depend on the
 * device type and orientation. The caller sets title, selectedIndex, episodes and
 * selectionListener on the instance before showing it. onViewCreated reads these values to fill
 * the header and grid, and onStart sizes the sheet once its dialog window exists. Picking a cell
 * passes its index to selectionListener and then dismisses the sheet.
 */
package com.telsara.app.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.telsara.app.R
import com.telsara.app.providers.Episode
import com.telsara.app.util.FormFactor

class ShortsEpisodesBottomSheet : BottomSheetDialogFragment() {

    /**
     * These are plain fields, not fragment arguments, so they hold only what was set on this
     * instance. A null or blank title falls back to the episodes heading.
     */
    var title: String? = null
    var selectedIndex: Int = 0
    var episodes: List<Episode> = emptyList()
    var selectionListener: ((Int) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_shorts_episodes, container, false)

    override fun onStart() {
        super.onStart()
        // Returns without resizing when there is no dialog, or when its window has no Material
        // sheet container.
        val dialog = dialog ?: return
        val sheet = dialog.window?.findViewById<View>(R.id.design_bottom_sheet) ?: return
        val dm = resources.displayMetrics
        val density = dm.density
        val formFactor = FormFactor.of(requireContext())
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        val params = sheet.layoutParams
        val handle = view?.findViewById<View>(R.id.sheet_handle)
        // Cases are checked top to bottom, so a TV in landscape takes the TV branch and never the
        // side-drawer branch.
        when {
            formFactor == FormFactor.TV -> {
                // For example, a screen 1920 px wide at density 2 gives 1056 px, which is raised
                // to the 1120 px minimum (560 dp). The cap is 1640 px.
                params.width = (dm.widthPixels * 0.55f).toInt()
                    .coerceIn((560 * density).toInt(), (820 * density).toInt())
                params.height = (dm.heightPixels * 0.82f).toInt()
                sheet.layoutParams = params
                dialog.window?.setGravity(Gravity.CENTER)
                handle?.visibility = View.GONE
                expandSheet(sheet)
            }

            isLandscape -> {
                // Docks the sheet to the end edge at full height, as a side drawer. On a phone
                // 2400 px wide at density 3, half the width is 1200 px, which lies inside the
                // 1080–1380 px range.
                val minDp = if (formFactor.isTablet()) 440 else 360
                val maxDp = if (formFactor.isTablet()) 560 else 460
                params.width = (dm.widthPixels * 0.5f).toInt()
                    .coerceIn((minDp * density).toInt(), (maxDp * density).toInt())
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                sheet.layoutParams = params
                dialog.window?.setGravity(Gravity.END)
                dialog.window?.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
                handle?.visibility = View.GONE
                expandSheet(sheet)
            }

            formFactor.isTablet() -> {
                params.width = (dm.widthPixels * 0.72f).toInt()
                    .let { if (it > (620 * density).toInt()) (620 * density).toInt() else it }
                params.height = (dm.heightPixels * 0.8f).toInt()
                sheet.layoutParams = params
                expandSheet(sheet)
            }

            else -> {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = (dm.heightPixels * 0.7f).toInt()
                sheet.layoutParams = params
                expandSheet(sheet)
            }
        }
    }

    // Opens the sheet fully expanded and adjusts its drag behaviour
    private fun expandSheet(sheet: View) {
        val behavior = BottomSheetBehavior.from(sheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // isDraggable false stops the sheet from being dragged down, and skipCollapsed makes
        // hiding go straight past the collapsed state.
        behavior.isDraggable = false
        behavior.skipCollapsed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val resolvedTitle = title?.takeIf { it.isNotBlank() } ?: getString(R.string.details_title_episodes)
        view.findViewById<TextView>(R.id.tv_sheet_title).setText(resolvedTitle)
        view.findViewById<TextView>(R.id.tv_sheet_subtitle).setText(
            getString(R.string.shorts_episodes_count, episodes.size)
        )
        view.findViewById<ImageView>(R.id.btn_sheet_close).setOnClickListener { dismiss() }

        val formFactor = FormFactor.of(requireContext())
        val columns = when {
            formFactor == FormFactor.TV -> 5
            formFactor.isTablet() -> 6
            else -> 4
        }
        // The adapter receives selectedIndex. A tap forwards its index to the listener first, then
        // dismisses the sheet.
        val adapter = ShortsEpisodeAdapter(selectedIndex) { index ->
            selectionListener?.invoke(index)
            dismiss()
        }
        val rv = view.findViewById<RecyclerView>(R.id.rv_short_episodes)
        rv.layoutManager = GridLayoutManager(requireContext(), columns)
        rv.adapter = adapter
        rv.setHasFixedSize(true)
        adapter.submitList(episodes)

        // Focus is requested in a posted block so the grid has laid out its rows first. An index
        // outside episodes, such as 10 for 10 items, is skipped. A cell with no bound view holder
        // yields null, and then no focus is requested.
        if (selectedIndex in episodes.indices) {
            rv.post {
                rv.findViewHolderForAdapterPosition(selectedIndex)?.itemView?.requestFocus()
            }
        }
    }
}
