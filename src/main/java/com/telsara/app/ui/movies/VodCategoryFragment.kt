/*
 * Shows one VOD category as a titled, paged grid with a back button, using the title and channel
 * id passed to newInstance. onCreate picks the provider: channel "7" uses
 * ProviderFactory.getShortsProvider() and any other id uses the main provider. onViewCreated builds the
 * grid and starts CategoryFlowCollector on lifecycleScope. It then sets page 1 and refreshing, shows the
 * skeleton and hides the list before starting PopularContentLoader on the IO dispatcher. Both tasks
 * receive this fragment and work through its fields.
 */
package com.telsara.app.ui.movies

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callbacks.ClickAction
import com.telsara.app.R
import com.telsara.app.ui.PaginationScrollListener
import com.telsara.app.ui.VodSpanSizeLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.data.download.DatabaseAction
import app.vod.MoviesAdapter
import app.vod.CategoryFlowCollector
import app.vod.PopularContentLoader

class VodCategoryFragment : Fragment() {
    lateinit var rvContent: RecyclerView
    lateinit var moviesAdapter: MoviesAdapter
    lateinit var skeletonLayout: com.telsara.app.ui.widget.SkeletonLayout
    lateinit var tvError: android.widget.TextView
    /**
     * Both default to an empty string when the argument is missing, so a fragment built without
     * newInstance gets a blank title and the main provider.
     */
    var title = ""
    var channelId = ""
    /**
     * page, loading and refreshing are the paging state that the load tasks and
     * PaginationScrollListener reach through this fragment; pageSize fixes 28 items per request.
     */
    var page = 1
    var loading = false
    var refreshing = false
    /** Set once a page comes back empty; PaginationScrollListener then asks for no more pages. */
    var lastPage = false
    val pageSize = 28
    lateinit var provider: com.telsara.app.providers.MainAPI

    companion object {
        fun newInstance(title: String, channelId: String): VodCategoryFragment {
            val fragment = VodCategoryFragment()
            val args = Bundle()
            args.putString("arg_title", title)
            args.putString("arg_channel_id", channelId)
            fragment.arguments = args
            return fragment
        }
    }

    /** The next page, which page already names; PaginationScrollListener runs it off the main thread. */
    suspend fun loadNextPage() = coroutineScope { PopularContentLoader(this@VodCategoryFragment, 1).invoke(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString("arg_title") ?: ""
        channelId = arguments?.getString("arg_channel_id") ?: ""
        provider = if (channelId == "7") com.telsara.app.providers.ProviderFactory.getShortsProvider() else com.telsara.app.providers.ProviderFactory.getProvider()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vod_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<android.widget.TextView>(R.id.tv_category_title).text = title
        view.findViewById<android.widget.ImageView>(R.id.btn_back).setOnClickListener(ClickAction(17, this))
        rvContent = view.findViewById(R.id.rv_category_content)
        skeletonLayout = view.findViewById(R.id.skeleton_category)
        tvError = view.findViewById(R.id.tv_category_error)

        // DatabaseAction kind 9 opens the clicked title, through the PIN check when restricted.
        moviesAdapter = MoviesAdapter(DatabaseAction(9, this))
        val metrics = resources.displayMetrics
        // Uses the same rule as the movies grid: one column per 140 dp of width and never fewer
        // than 3, so a 360 dp screen gives 2, which is raised to 3.
        val spanCount = (metrics.widthPixels / metrics.density / 140).toInt()
        val finalSpanCount = if (spanCount < 3) 3 else spanCount
        val layoutManager = GridLayoutManager(context, finalSpanCount)
        layoutManager.spanSizeLookup = VodSpanSizeLookup(finalSpanCount, 1, this)
        rvContent.layoutManager = layoutManager
        rvContent.adapter = moviesAdapter
        rvContent.addOnScrollListener(PaginationScrollListener(layoutManager, this, 2))
        viewLifecycleOwner.lifecycleScope.launch(block = CategoryFlowCollector(this))
        // These run on the main thread before the IO task is launched, so the skeleton is shown,
        // the list is hidden and any old error text is cleared while the first page loads.
        page = 1; refreshing = true; loading = false; tvError.visibility = View.GONE; skeletonLayout.showGridSkeleton(); rvContent.visibility = View.GONE
        lifecycleScope.launch(Dispatchers.IO, block = PopularContentLoader(this, 0))
    }
}
