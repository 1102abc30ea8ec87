/*
 * Shows a dialog sheet of chip lists for picking VOD filter values (type, sort, genre, country,
 * year and classify) and hands the choice back to a FilterListener host. newInstance packs the
 * current filters into the arguments Bundle, and onCreate unpacks them into the working filters
 * copy. onStart sizes the window: centred and content-high on a TV, capped in width and full
 * height elsewhere. onViewCreated binds the views and wires Reset and Apply, then posts work that
 * fills the chip lists and moves focus. The listener is resolved in onAttach and cleared in
 * onDetach.
 */
package com.telsara.app.ui.movies

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.telsara.app.R
import app.vod.ui.FilterChipAdapter
import app.vod.ui.FilterFocusRunnable
import app.vod.ui.FilterSheetClickListener
import app.vod.ui.FilterListener
import app.vod.VodFilterState as VodFilters

/**
 * Sheet for editing VodFilters. The chosen filters (the chip lists' selections) reach
 * FilterListener only when Apply is pressed.
 */
class VodFilterBottomSheet : BottomSheetDialogFragment() {

    /**
     * Host to notify on Apply; null when neither the parent fragment nor the activity implements
     * FilterListener.
     */
    var listener: FilterListener? = null

    lateinit var rvType: RecyclerView
    lateinit var rvSort: RecyclerView
    lateinit var rvGenre: RecyclerView
    lateinit var rvCountry: RecyclerView
    lateinit var rvYear: RecyclerView
    lateinit var rvClassify: RecyclerView
    lateinit var typeAdapter: FilterChipAdapter
    lateinit var sortAdapter: FilterChipAdapter
    lateinit var genreAdapter: FilterChipAdapter
    lateinit var countryAdapter: FilterChipAdapter
    lateinit var yearAdapter: FilterChipAdapter
    lateinit var classifyAdapter: FilterChipAdapter
    lateinit var btnReset: TextView
    lateinit var btnApply: MaterialButton

    /**
     * Working copy of the selections, rebuilt from the arguments in onCreate and replaced by
     * Reset.
     */
    var filters = VodFilters()

    companion object {
        // Each key written here must match the one read back in onCreate, or that field silently
        // falls back to its default.
        fun newInstance(currentFilters: VodFilters): VodFilterBottomSheet {
            val sheet = VodFilterBottomSheet()
            val args = Bundle()
            args.putString("arg_type", currentFilters.type)
            args.putString("arg_genre", currentFilters.genre)
            args.putString("arg_country", currentFilters.country)
            args.putString("arg_year", currentFilters.year)
            args.putString("arg_sort", currentFilters.sort)
            args.putString("arg_classify", currentFilters.classify)
            sheet.arguments = args
            return sheet
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements FilterListener wins over the hosting activity.
        listener = parentFragment as? FilterListener ?: context as? FilterListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key or missing arguments give "All" for every field except sort, which gives
        // "". So an empty Bundle yields VodFilters("All", "All", "All", "All", "", "All").
        val type = arguments?.getString("arg_type") ?: "All"
        val genre = arguments?.getString("arg_genre") ?: "All"
        val country = arguments?.getString("arg_country") ?: "All"
        val year = arguments?.getString("arg_year") ?: "All"
        val sort = arguments?.getString("arg_sort") ?: ""
        val classify = arguments?.getString("arg_classify") ?: "All"
        filters = VodFilters(type, genre, country, year, sort, classify)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottom_sheet_vod_filter, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped so the sheet holds no reference to a host it has left.
        listener = null
    }

    override fun onStart() {
        super.onStart()
        // Without a BottomSheetDialog (e.g. a non-dialog host) no sizing is applied.
        val dialog = dialog as? BottomSheetDialog ?: return

        val metrics    = resources.displayMetrics
        val screenPx   = metrics.widthPixels
        // Width cap of 600 dp, and 32 dp of margin per side. At density 2 on a 1920 px screen this
        // gives maxPx 1200 and paddingPx 128.
        val maxPx      = (600 * metrics.density).toInt()
        val paddingPx  = (32 * 2 * metrics.density).toInt()

        val context = requireContext()
        // A failing UI mode lookup counts as "not a TV"
        val isTv = try {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }

        if (isTv) {
            // ── TV Centered Dialog Behavior ──
            val behavior = dialog.behavior
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            
            val win = dialog.window
            if (win != null) {
                win.setGravity(android.view.Gravity.CENTER)
                // With the numbers above the width is min(1920 - 128, 1200) = 1200 px.
                win.setLayout(
                    minOf(screenPx - paddingPx, maxPx),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            
            val bottomSheet = dialog.findViewById<android.view.View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val params = bottomSheet.layoutParams
                // Makes the sheet shrink to its content so it sits centred rather than filling the
                // window height.
                params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                bottomSheet.layoutParams = params
            }
        } else {
            // ── Phone/Tablet Behavior ──
            val behavior = dialog.behavior
            // Phone width is the screen width up to the 600 dp cap: at density 3 and 1080 px wide,
            // min(1080, 1800) = 1080 px.
            behavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
            dialog.window?.setLayout(
                minOf(screenPx, maxPx),
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvType     = view.findViewById(R.id.rv_type)
        rvSort     = view.findViewById(R.id.rv_sort)
        rvGenre    = view.findViewById(R.id.rv_genre)
        rvCountry  = view.findViewById(R.id.rv_country)
        rvYear     = view.findViewById(R.id.rv_year)
        rvClassify = view.findViewById(R.id.rv_classify)
        btnReset   = view.findViewById(R.id.btn_reset)
        btnApply   = view.findViewById(R.id.btn_apply)

        // Reset only moves the chip selections and the working copy; the listener hears nothing
        // until Apply.
        btnReset.setOnClickListener {
            filters = VodFilters()
            typeAdapter.selectValue(filters.type)
            sortAdapter.selectValue(filters.sort)
            genreAdapter.selectValue(filters.genre)
            classifyAdapter.selectValue(filters.classify)
            // Country and year are forced to "All" whatever VodFilters' defaults are, before their
            // adapters are updated.
            filters = filters.copy(country = "All", year = "All")
            countryAdapter.selectValue(filters.country)
            yearAdapter.selectValue(filters.year)
        }

        // Apply hands the chips' selections to the listener and dismisses, even with no listener
        // attached.
        btnApply.setOnClickListener(FilterSheetClickListener(this, 1))

        // Posted so the chip lists (populateFilters) fill in, and then take focus, after the views
        // are laid out.
        view.post(FilterFocusRunnable(this, 0))
    }
}
