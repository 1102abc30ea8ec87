/*
 * Presents a download picker for one movie or episode. The companion's newInstance sorts the
 * extractor links by quality and flattens them, with the subtitles, into parallel argument arrays.
 * onViewCreated reads them back and fills a single-choice quality list and a single-choice
 * subtitle list. The confirm button hands the chosen link, its headers and every subtitle to
 * enqueueDownloads, which builds a queued DownloadedItem, writes it through DownloadRepository on
 * an IO coroutine and closes the sheet. onCreateDialog and onStart pick the window shape: a
 * fixed-size plain dialog on TV, an end-edge drawer in landscape, a width-capped sheet on large
 * screens, and otherwise a full-width sheet.
 */
package com.telsara.app.ui.downloads

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.telsara.app.R
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile
import com.telsara.app.providers.TvType
import com.telsara.app.util.FormFactor
import app.download.DownloadRepository
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.downloads.ui.SelectableOption
import app.downloads.ui.SelectableOptionAdapter
import org.json.JSONObject
import java.util.ArrayList
import java.util.regex.Pattern

class DownloadOptionsBottomSheet : BottomSheetDialogFragment() {

    private lateinit var contentId: String
    private lateinit var title: String
    private var posterUrl: String? = null
    private var description: String? = null
    private lateinit var type: TvType
    /**
     * Season 0 stands for a movie; onViewCreated builds an episode label only when the season is
     * above 0.
     */
    private var season: Int = 0
    private var episode: Int = 0
    private var episodeTitle: String? = null

    /**
     * Parallel arrays filled from the arguments in onViewCreated: index i of names, URLs,
     * qualities and header JSON all describe link i, and i is also the id of quality option i.
     */
    private lateinit var linkNames: Array<String>
    internal lateinit var linkUrls: Array<String>
    internal lateinit var linkQualities: IntArray
    internal lateinit var linkHeadersJson: Array<String>
    /**
     * Also parallel: subLangs[i] names the file at subUrls[i].
     */
    internal lateinit var subLangs: Array<String>
    internal lateinit var subUrls: Array<String>

    /**
     * Both adapters are assigned in onViewCreated, and updateEstimatedSize and the confirm handler
     * read their selections, so neither may run before the view is created.
     */
    internal lateinit var qualityAdapter: SelectableOptionAdapter
    internal lateinit var subtitleAdapter: SelectableOptionAdapter

    /**
     * Lazy because requireContext throws until the fragment is attached; the first read happens in
     * onCreateDialog, and the form factor is then kept for the fragment's life.
     */
    private val uiModeHolder = lazy { FormFactor.of(requireContext()) }

    /**
     * On TV the Material bottom-sheet dialog is replaced by a plain titleless Dialog in the TV
     * dialog theme, so the TV branch of onStart sizes that window directly instead of working on a
     * sheet view.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (uiModeHolder.value == FormFactor.TV) Dialog(
            requireContext(),
            R.style.Theme_Oz_DownloadTvDialog
        ).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        } else super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_download_options, container, false)

    override fun onStart() {
        super.onStart()

        if (uiModeHolder.value == FormFactor.TV) {
            dialog?.window?.let { window ->
                val dm = resources.displayMetrics
                // The window is 72% by 82% of the display; on 1920×1080 that is 1382×885 px.
                window.setLayout(
                    (dm.widthPixels * 0.72f).toInt(), (dm.heightPixels * 0.82f).toInt()
                )
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
            }
            // Posted so that focus is requested after the dialog's view is laid out, putting the
            // D-pad on the confirm button first.
            view?.post {
                view?.findViewById<MaterialButton>(R.id.btn_download_confirm)?.requestFocus()
            }
            // Returning keeps the TV dialog out of the code below, which looks for a bottom-sheet
            // view that a plain Dialog does not have.
            return
        }

        dialog?.let { dlg ->
            val window = dlg.window ?: return
            // design_bottom_sheet is the Material sheet container; without it there is nothing to
            // size, so the method stops.
            val sheet = window.findViewById<View>(R.id.design_bottom_sheet) ?: return
            val dm = resources.displayMetrics
            val d = dm.density
            val isLandscape =
                resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

            val lp = sheet.layoutParams
            val handle = view?.findViewById<View>(R.id.sheet_handle)
            // Height cap used by the two portrait branches: 88% of the screen height.
            val maxH = (dm.heightPixels * 0.88f).toInt()

            when {
                isLandscape -> {
                    // Side drawer anchored to the end edge.
                    val minDp = if (uiModeHolder.value.isLargeScreen()) 420 else 340
                    val maxDp = if (uiModeHolder.value.isLargeScreen()) 520 else 440
                    val minW = (minDp * d).toInt()
                    val maxW = (maxDp * d).toInt()
                    // 46% of the screen width, clamped between the dp bounds: at 2400 px wide and
                    // density 2.75, a phone gets 1104 px, which lies inside 935..1210.
                    lp.width = (dm.widthPixels * 0.46f).toInt().coerceIn(minW, maxW)
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                    sheet.layoutParams = lp
                    window.setGravity(Gravity.END)
                    window.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
                    handle?.visibility = View.GONE
                    BottomSheetBehavior.from(sheet).apply {
                        state = BottomSheetBehavior.STATE_EXPANDED
                        // isLandscape is always true in this branch, so the drawer cannot be
                        // dragged; in the two branches below it is always false, so dragging stays
                        // on.
                        isDraggable = !isLandscape
                        skipCollapsed = true
                    }
                }
                // On large screens in portrait the width is 70% of the screen but no wider than
                // 560 dp; for example, 1600 px at density 2 gives min(1120, 1120) = 1120 px.
                uiModeHolder.value.isLargeScreen() -> {
                    lp.width = minOf((dm.widthPixels * 0.70f).toInt(), (560 * d).toInt())
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    sheet.layoutParams = lp
                    BottomSheetBehavior.from(sheet).apply {
                        this.maxHeight = maxH
                        state = BottomSheetBehavior.STATE_EXPANDED
                        isDraggable = !isLandscape
                        skipCollapsed = true
                    }
                }
                else -> {
                    // On phones in portrait the sheet is full width, with its height left to the
                    // sheet and capped by maxH.
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    sheet.layoutParams = lp
                    BottomSheetBehavior.from(sheet).apply {
                        this.maxHeight = maxH
                        state = BottomSheetBehavior.STATE_EXPANDED
                        isDraggable = !isLandscape
                        skipCollapsed = true
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! calls and TvType.valueOf throw when the content id or title is missing or the
        // type name is unknown, so the sheet must be built with these keys, as newInstance does. A
        // missing type falls back to Movie, and a missing array becomes empty.
        val args = requireArguments()
        contentId = args.getString("arg_content_id")!!
        title = args.getString("arg_title")!!
        posterUrl = args.getString("arg_poster_url")
        description = args.getString("arg_description")
        type = TvType.valueOf(args.getString("arg_type", "Movie"))
        season = args.getInt("arg_season", 0)
        episode = args.getInt("arg_episode", 0)
        episodeTitle = args.getString("arg_ep_title")
        linkNames = args.getStringArray("arg_link_names") ?: arrayOf()
        linkUrls = args.getStringArray("arg_link_urls") ?: arrayOf()
        linkQualities = args.getIntArray("arg_link_qualities") ?: intArrayOf()
        linkHeadersJson = args.getStringArray("arg_link_headers_json") ?: arrayOf()
        subLangs = args.getStringArray("arg_sub_langs") ?: arrayOf()
        subUrls = args.getStringArray("arg_sub_urls") ?: arrayOf()

        view.findViewById<TextView>(R.id.tv_sheet_title).text = getString(R.string.action_download)

        // For example, season 2, episode 5 gives "Title — S2E5 Name"; a missing episode title
        // leaves a trailing space.
        val nameLabel = if (season > 0) {
            "$title — S${season}E${episode} ${episodeTitle ?: ""}"
        } else title
        view.findViewById<TextView>(R.id.tv_sheet_content_name).text = nameLabel

        view.findViewById<ImageView>(R.id.img_sheet_poster)?.let { iv ->
            Glide.with(this)
                .load(posterUrl)
                .placeholder(R.drawable.bg_card_placeholder)
                .into(iv)
        }

        val rvQuality = view.findViewById<RecyclerView>(R.id.rv_quality)
        val rvSubs = view.findViewById<RecyclerView>(R.id.rv_subtitles)
        val tvEstSize = view.findViewById<TextView>(R.id.tv_estimated_size)

        // The callback recomputes the size estimate whenever the quality list reports a change.
        qualityAdapter = SelectableOptionAdapter({ updateEstimatedSize(tvEstSize) }, multiSelect = false)
        rvQuality.apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            adapter = qualityAdapter
        }

        // Only the first downloadable link starts out selected.
        qualityAdapter.updateSelection(
            linkNames.mapIndexed { idx, rawName ->
                val q = linkQualities.getOrElse(idx) { 0 }
                // A link whose URL fails isPlayableUrl is still listed, with the stream-only note
                // under it.
                val isStream = !isPlayableUrl(linkUrls.getOrElse(idx) { "" })
                // For example, quality 720 with the name "Server A" becomes "Server A · 720p".
                // "Server 720p", or any name holding a 3–4 digit p-number, stays as it is, and a
                // quality of 0 never adds a suffix.
                val alreadyLabelled = q > 0 && (rawName.contains("${q}p", ignoreCase = true)
                    || rawName.contains("Multi", ignoreCase = true)
                    || Pattern.compile("\\b\\d{3,4}[pP]\\b").matcher(rawName).find())
                val displayName = if (q > 0 && !alreadyLabelled) "$rawName · ${q}p" else rawName
                SelectableOption(
                    selected = false,
                    title = displayName,
                    subtitle = if (isStream) getString(R.string.download_stream_only) else null,
                    id = idx
                )
            }.let { qualOpts ->
                val selIdx = qualOpts.indexOfFirst { isPlayableUrl(linkUrls.getOrElse(it.id) { "" }) }
                // id equals the list index, so comparing it with selIdx is valid.
                qualOpts.map { opt -> opt.copy(selected = isPlayableUrl(linkUrls.getOrElse(opt.id) { "" }) && opt.id == selIdx) }
            }
        )

        // The subtitle list needs no callback, since its selection is only read when confirm is
        // tapped.
        subtitleAdapter = SelectableOptionAdapter({ _ -> }, multiSelect = false)
        rvSubs.apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            setItemViewCacheSize(12)
            adapter = subtitleAdapter
        }

        // Option 0 is "no subtitles"; the languages follow from 1.
        subtitleAdapter.updateSelection(
            mutableListOf<SelectableOption>().apply {
                // id 0 means no subtitle, so subtitle i is found at subUrls[id - 1].
                add(SelectableOption(title = getString(R.string.download_no_subtitles), id = 0))
                subLangs.forEachIndexed { idx, lang ->
                    add(SelectableOption(title = lang, id = idx + 1))
                }
            }
        )

        // Tab 0 shows the qualities and any other tab shows the subtitles; when the layout has no
        // tab bar, both lists keep their inflated visibility.
        val tabLayout = view.findViewById<TabLayout>(R.id.tabs_download)
        if (tabLayout != null) {
            rvQuality.visibility = View.VISIBLE
            rvSubs.visibility = View.GONE
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val showQuality = tab?.position == 0
                    rvQuality.visibility = if (showQuality) View.VISIBLE else View.GONE
                    rvSubs.visibility = if (showQuality) View.GONE else View.VISIBLE
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                override fun onTabReselected(tab: TabLayout.Tab?) {}
            })
        }

        // Fills the estimate once for the initial selection, before the user touches the list.
        updateEstimatedSize(tvEstSize)

        view.findViewById<MaterialButton>(R.id.btn_cancel).setOnClickListener { dismiss() }

        view.findViewById<MaterialButton>(R.id.btn_download_confirm).setOnClickListener {
            // With no quality selected there is nothing to download, so the tap is ignored; no
            // subtitle selected counts as id 0, meaning none.
            val qIdx = qualityAdapter.findSelected()?.id ?: return@setOnClickListener
            val subIdx = subtitleAdapter.findSelected()?.id ?: 0

            val linkUrl = linkUrls.getOrElse(qIdx) { "" }
            val headers = JSONObject(linkHeadersJson.getOrElse(qIdx) { "{}" })
            val selectedSubUrl = if (subIdx > 0) subUrls.getOrNull(subIdx - 1) else null

            // Every subtitle URL and language is passed along with a 0 for each, while the chosen
            // language and URL, or null, travel separately. The quality label is, for example,
            // "1080p", or "0p" for an unknown quality, and a URL that is not playable is passed as
            // null.
            enqueueDownloads(
                this,
                if (subIdx > 0) subLangs.getOrNull(subIdx - 1) else null,
                ArrayList(subUrls.toList()),
                ArrayList(subLangs.toList()),
                ArrayList(List(subUrls.size) { 0 }),
                "${linkQualities.getOrElse(qIdx) { 0 }}p",
                linkUrl.takeIf { isPlayableUrl(it) },
                selectedSubUrl,
                headers.toString(),
                requireContext()
            )
        }
    }

    /**
     * Uses the selected option's id as an index into linkQualities, and hides the label when
     * nothing is selected.
     */
    internal fun updateEstimatedSize(tvEstSize: TextView) {
        val selItem = qualityAdapter.findSelected() ?: run {
            tvEstSize.visibility = View.GONE
            return
        }
        val q = linkQualities.getOrElse(selItem.id) { 0 }
        // Rough size: typical MB per minute for the quality, over a 90-minute runtime.
        val mbPerMin = when {
            q >= 2160 -> 90
            q >= 1080 -> 42
            q >= 720 -> 24
            q >= 480 -> 12
            else -> 7
        }
        // For example, 1080 gives 42 × 90 = 3780 MB, shown as "3.7 GB"; quality 0 gives 7 × 90 =
        // 630, which is below 1024 and so shows as "630 MB".
        val totalMb = mbPerMin * 90
        val sizeLabel = if (totalMb >= 1024) {
            "%.1f GB".format(totalMb / 1024.0f)
        } else {
            "$totalMb MB"
        }
        tvEstSize.text = getString(R.string.download_est_size, sizeLabel)
        tvEstSize.visibility = View.VISIBLE
    }

    companion object {

        @JvmStatic fun isPlayableUrl(url: String): Boolean {
            if (url.isBlank()) return false
            val low = url.lowercase()
            return !low.startsWith("rtmp", ignoreCase = true) && (low.startsWith("http://") || low.startsWith(
                "https://"
            ) || low.startsWith("//"))
        }

        /**
         * Reads the content fields from the sheet, so it needs a sheet whose onViewCreated has
         * run. It records the item as QUEUED with the current time, stores the subtitle lists as
         * Gson JSON arrays plus a same-length array of empty strings, and dismisses the sheet
         * right after launching the write.
         */
        @JvmStatic fun enqueueDownloads(sheet: DownloadOptionsBottomSheet, subtitleLang: String?, subtitleUrls: ArrayList<String>, subtitleLangs: ArrayList<String>, subtitlePercents: ArrayList<Int>, qualityLabel: String?, videoUrl: String?, subtitleUrl: String?, videoHeadersJson: String?, context: Context) {
            val downloadItem = DownloadedItem(
                sheet.contentId,
                sheet.title,
                sheet.description,
                sheet.posterUrl,
                sheet.type,
                sheet.season,
                sheet.episode,
                sheet.episodeTitle,
                null,
                null,
                DownloadStatus.QUEUED,
                0,
                if (subtitleLang == null) -1 else 0,
                qualityLabel,
                subtitleLang,
                0L,
                System.currentTimeMillis(),
                videoUrl,
                subtitleUrl,
                videoHeadersJson,
                Gson().toJson(subtitleUrls),
                Gson().toJson(List(subtitleUrls.size) { "" }),
                Gson().toJson(subtitleLangs),
                Gson().toJson(subtitlePercents)
            )
            // Not the sheet's scope: the sheet closes right after launching the enqueue, and its
            // end would cancel the enqueue before the row is written or the queue is started.
            CoroutineScope(Dispatchers.IO).launch {
                DownloadRepository.enqueue(context, downloadItem)
            }
            // Dismissal does not wait for the enqueue; the coroutine holds its own reference to
            // the passed context.
            sheet.dismiss()
        }

        /**
         * Sorts links by descending quality before splitting them into parallel arrays, so link
         * index, option id and array index agree, and the first playable entry is the
         * highest-quality one. Headers are rewritten as JSON text, or "{}" when absent, and
         * subtitles become matching language and URL arrays.
         */
        fun newInstance(contentId: String, title: String, posterUrl: String? = null, description: String? = null, type: TvType = TvType.Movie, links: List<ExtractorLink>, subtitles: List<SubtitleFile>, season: Int = 0, episode: Int = 0, episodeTitle: String? = null): DownloadOptionsBottomSheet {
            val sorted = links.sortedWith(compareByDescending<ExtractorLink> { it.quality })
            return DownloadOptionsBottomSheet().apply {
                arguments = Bundle().apply {
                    putString("arg_content_id", contentId)
                    putString("arg_title", title)
                    putString("arg_poster_url", posterUrl)
                    putString("arg_description", description)
                    putString("arg_type", type.name)
                    putInt("arg_season", season)
                    putInt("arg_episode", episode)
                    putString("arg_ep_title", episodeTitle)
                    putStringArray("arg_link_names", sorted.map { n -> n.name }.toTypedArray())
                    putStringArray("arg_link_urls", sorted.map { n -> n.url }.toTypedArray())
                    putIntArray("arg_link_qualities", sorted.map { n -> n.quality }.toIntArray())
                    putStringArray("arg_link_headers_json", sorted.map { n -> n.headers?.let { JSONObject(it).toString() } ?: "{}" }.toTypedArray())
                    putStringArray("arg_sub_langs", subtitles.map { it.lang }.toTypedArray())
                    putStringArray("arg_sub_urls", subtitles.map { it.url }.toTypedArray())
                }
            }
        }
    }
}
