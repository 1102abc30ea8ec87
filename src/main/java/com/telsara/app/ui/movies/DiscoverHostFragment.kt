/*
 * Hosts a paged category browser in which a chip row and a ViewPager2 with swiping turned off share
 * one category list. The list's labels follow the language stored in the default preferences under
 * "Locale.Helper.Selected.Language", falling back to the device language, and any language other
 * than tr, pt, fr, es or ar gets English labels. The channel id from newInstance decides which chip
 * starts checked, and the first chip is checked if none matches. The pager opens at the first
 * category whose id equals the channel id exactly, or at page 0, so "1006" opens page 2 while "7"
 * opens page 0. Chip changes and page changes then go to CheckedStateListener and
 * CallbackDispatcher, both built with this fragment.
 */
package com.telsara.app.ui.movies

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import callbacks.CheckedStateListener
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.telsara.app.R
import com.telsara.app.providers.MainPageData
import com.telsara.app.ui.CallbackDispatcher
import java.util.Locale
import androidx.preference.PreferenceManager
import app.vod.DiscoverPagerAdapter

/**
 * Create it through newInstance or give it an "arg_channel_id" argument, otherwise the channel id
 * defaults to "1".
 */
class DiscoverHostFragment : Fragment() {
    /**
     * viewPager and chipGroup are set only in onViewCreated, so reading them earlier throws.
     * categories stays empty until then and is the same list given to DiscoverPagerAdapter, so chip
     * order and page order always match.
     */
    lateinit var viewPager: ViewPager2; lateinit var chipGroup: ChipGroup; var channelId = "1"; var categories = emptyList<MainPageData>()
    /**
     * Stores the channel id in the arguments bundle under "arg_channel_id" so it survives when the
     * system recreates the fragment through its no-argument constructor.
     */
    companion object { fun newInstance(channelId: String): DiscoverHostFragment { val fragment = DiscoverHostFragment(); val args = Bundle(); args.putString("arg_channel_id", channelId); fragment.arguments = args; return fragment } }
    /**
     * A missing bundle or key leaves channelId at "1", which is the first category in every
     * language list.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); channelId = arguments?.getString("arg_channel_id") ?: "1" }
    /**
     * Inflates the view without attaching it, because the fragment manager adds the returned view
     * to container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_discover_host, container, false)
    // Builds one chip per localized category; a channel id also matches its "1|"-prefixed category id
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) { super.onViewCreated(view, savedInstanceState); viewPager = view.findViewById(R.id.view_pager); chipGroup = view.findViewById(R.id.tabs_kind_group); viewPager.isUserInputEnabled = false; chipGroup.removeAllViews(); val defaultLang = Locale.getDefault().language; val currentLang = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("Locale.Helper.Selected.Language", defaultLang) ?: defaultLang; categories = when(currentLang) { "tr" -> listOf(MainPageData("1", "Filmler"), MainPageData("2", "Diziler"), MainPageData("1006", "Anime"), MainPageData("1|7", "Kısalar")); "pt" -> listOf(MainPageData("1", "Filmes"), MainPageData("2", "Séries"), MainPageData("1006", "Anime"), MainPageData("1|7", "Curtas")); "fr" -> listOf(MainPageData("1", "Films"), MainPageData("2", "Séries"), MainPageData("1006", "Anime"), MainPageData("1|7", "séries courtes")); "es" -> listOf(MainPageData("1", "Películas"), MainPageData("2", "Series"), MainPageData("1006", "Anime"), MainPageData("1|7", "Cortos")); "ar" -> listOf(MainPageData("1", "أفلام"), MainPageData("2", "مسلسلات"), MainPageData("1006", "أنمي"), MainPageData("1|7", "مسلسلات قصيرة")); else -> listOf(MainPageData("1", "Movies"), MainPageData("2", "Series"), MainPageData("1006", "Anime"), MainPageData("1|7", "Shorts")) }; var checkedPositionId = -1; categories.forEachIndexed { index, category -> val id = category.data; val chip = layoutInflater.inflate(R.layout.item_vod_chip, chipGroup, false) as Chip; val chipId = View.generateViewId(); chip.id = chipId; chip.text = category.name; if (id == channelId || (channelId == "1" && id == "1|1") || (channelId == "2" && id == "1|2") || (channelId == "1006" && id == "1|1006") || (channelId == "7" && id == "1|7")) { checkedPositionId = chipId }; chipGroup.addView(chip) }; if (checkedPositionId != -1) { chipGroup.check(checkedPositionId) } else if (chipGroup.childCount > 0) { chipGroup.check(chipGroup.getChildAt(0).id) }; chipGroup.setOnCheckedStateChangeListener(CheckedStateListener(23, this)); val adapter = DiscoverPagerAdapter(this, categories); viewPager.adapter = adapter; viewPager.offscreenPageLimit = 1; val targetIndex = categories.indexOfFirst { it.data == channelId || it.data == "1|$channelId" }.takeIf { it >= 0 } ?: 0; viewPager.setCurrentItem(targetIndex, false); viewPager.registerOnPageChangeCallback(CallbackDispatcher(2, this)) }
}
