/*
 * Shows a category screen with a horizontal tab strip of categories and a grid of channels, and
 * opens the player on a chosen channel. At the root, onCreateView starts a category load through
 * the shared TaskRunner, and showCategoryTabs picks a selected tab and passes it to
 * showCategoryChannels. That method fetches channels by id, loads by name in favorites-only mode,
 * or builds the list from FavoritesStore. Shared state is the raw `channels` list and the
 * `displayedItems` Channel list; openPlayer prefers `channels`, turns it into parallel per-channel
 * lists on LivePlaylist and starts LocalPlayerActivity. onCreate must read the arguments before
 * onCreateView uses CATEGORY_ID, and view-touching methods need the views onCreateView assigns.
 */
package com.telsara.app.ui;

import common.CategoryAdapter;
import common.ChannelAdapter;
import common.ChannelsTask;
import common.ClickHandler;
import common.FavoriteEntry;
import common.FavoritesStore;
import common.FragmentTask;
import common.ItemClickHandler;
import common.LivePlaylist;
import common.ModeChangeListener;
import common.Selector;
import common.TaskRunner;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.telsara.app.MainActivity;
import com.telsara.app.R;
import com.telsara.app.model.Category;
import com.telsara.app.model.Channel;
import com.telsara.app.model.live.NetflyCategory;
import com.telsara.app.model.live.NetflyChannel;
import com.telsara.app.model.live.NetflyPlayUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CategoriesFragmentold extends Fragment {

    /**
     * Label of the pseudo-category; showCategoryChannels also matches it case-insensitively
     * against real category names, and favorite Channel objects carry it as their category.
     */
    public static final String FAVORITES_STRING = "Favorites";

    /**
     * These view fields are assigned only in onCreateView, so any method that touches them must
     * run after the view exists.
     */
    public RecyclerView rvCategories;
    public RecyclerView rvGenreTabs;
    public RecyclerView rvChannels;
    public ProgressBar progressBar;
    public TextView tvEmpty;
    /**
     * Tab currently highlighted; showCategoryTabs keeps it while its id is still listed and
     * otherwise replaces it with the first tab.
     */
    public Category selectedCategory;
    /**
     * When true, loadCategories loads channels instead of building tabs, and showCategoryChannels
     * loads by category name instead of by id.
     */
    public boolean isFavoritesOnly;
    public String currentGenre;
    /**
     * -1 marks the root screen, which shows the mode chips, loads categories and adds the
     * favorites tab; any other value shows the back sub-header.
     */
    public int CATEGORY_ID = -1;
    public String CATEGORY_NAME = "Categories";
    /**
     * One runner shared by every load this fragment starts; callbacks receive `this` so they can
     * write back into the fields below.
     */
    public final TaskRunner executor = new TaskRunner();
    /**
     * Preferred tab on the root screen; -1 means take the first tab.
     */
    public int INITIAL_CATEGORY_ID = -1;
    /**
     * Raw NetflyCategory items that loadCategories sorts and maps into Category tabs.
     */
    public List categories;
    /**
     * Raw NetflyChannel items; when non-empty, openPlayer builds the playlist from these instead
     * of displayedItems.
     */
    public List channels;
    /**
     * Channel items currently shown; openPlayer falls back to them when channels is empty, as in
     * the favorites view.
     */
    public Object displayedItems;

    /**
     * All three lists start empty, so loops over them before any load finishes do nothing.
     */
    public CategoriesFragmentold() {
        categories = EmptyList.INSTANCE;
        channels = EmptyList.INSTANCE;
        displayedItems = EmptyList.INSTANCE;
    }

    // Removes backticks and double quotes, then trims
    public static String stripQuotes(String value) {
        // Removes every backtick and double quote anywhere in the string, then trims the ends, so
        // ` "abc" ` becomes abc while inner spaces stay.
        return StringsKt.trim((CharSequence) StringsKt.replace(StringsKt.replace(value, "`", "", false), "\"", "", false)).toString();
    }

    /**
     * Each element must be a NetflyChannel or the cast throws; the logo is cleaned and the stream
     * URL comes from pickStreamUrl. The size hint falls back to 10 when the input is not a
     * Collection.
     */
    public static ArrayList toChannelModels(List list) {
        Iterable iterable = (Iterable) list;
        ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (Object item : iterable) {
            NetflyChannel channel = (NetflyChannel) item;
            String logo = channel.getLogo();
            result.add(new Channel(channel.getId(), channel.getName(),
                    logo != null ? stripQuotes(logo) : null, channel.getCategoryProperty(),
                    pickStreamUrl(channel.getTurboUrl(), channel.getPlayUrlList())));
        }
        return result;
    }

    /**
     * Returns the cleaned turbo URL if it is not blank; otherwise it returns the first non-blank
     * play URL in Selector(4) order, cleaned, or null if there is none. For example, a turbo URL
     * of `""` cleans to empty and falls through to the play URLs.
     */
    public static String pickStreamUrl(String turboUrl, List playUrlList) {
        String primary = turboUrl != null ? stripQuotes(turboUrl) : null;
        if (primary != null && !StringsKt.isBlank(primary)) {
            return primary;
        }
        // A null play URL list is treated as empty, so the result is null rather than an
        // exception.
        Iterable sorted = (Iterable) CollectionsKt.sortedWith(
                (Iterable) (playUrlList != null ? playUrlList : (List) EmptyList.INSTANCE), new Selector(4));
        NetflyPlayUrl found = null;
        for (Object item : sorted) {
            String playUrl = ((NetflyPlayUrl) item).getPlayUrl();
            if (playUrl != null && !StringsKt.isBlank(playUrl)) {
                found = (NetflyPlayUrl) item;
                break;
            }
        }
        if (found != null) {
            String playUrl = found.getPlayUrl();
            if (playUrl != null) {
                return stripQuotes(playUrl);
            }
        }
        return null;
    }

    /**
     * Builds eleven parallel lists in which position i in every list describes the same channel,
     * so the index passed to the player addresses all of them. It returns without doing anything
     * when the fragment has no context.
     */
    public final void openPlayer(int index) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ArrayList names = new ArrayList<>();
        ArrayList logos = new ArrayList<>();
        ArrayList ids = new ArrayList<>();
        ArrayList streamUrls = new ArrayList<>();
        ArrayList servers = new ArrayList<>();
        ArrayList qualityLabels = new ArrayList<>();
        ArrayList headers = new ArrayList<>();
        ArrayList useP2P = new ArrayList<>();
        ArrayList drmKeyIds = new ArrayList<>();
        ArrayList kids = new ArrayList<>();
        ArrayList keys = new ArrayList<>();

        if (!channels.isEmpty()) {
            for (Object channelItem : (Iterable) channels) {
                NetflyChannel channel = (NetflyChannel) channelItem;
                String turboUrl = channel.getTurboUrl();
                List playUrlList = channel.getPlayUrlList();

                // Unique server URLs: turbo URL first, then the play URLs
                ArrayList<String> serverUrls = new ArrayList<>();
                // The set dedups on cleaned URLs in insertion order. For turbo a and play URLs a
                // and b, serverUrls becomes [a, b].
                Set<String> seen = new LinkedHashSet<>();
                String turbo = turboUrl != null ? stripQuotes(turboUrl) : null;
                if (turbo != null && !StringsKt.isBlank(turbo) && seen.add(turbo)) {
                    serverUrls.add(turbo);
                }
                if (playUrlList == null) {
                    playUrlList = (List) EmptyList.INSTANCE;
                }
                // Play URLs are added in Selector(3) order after the turbo URL; blank entries and
                // entries already in the set are skipped.
                for (Object playItem : (Iterable) CollectionsKt.sortedWith((Iterable) playUrlList, new Selector(3))) {
                    String playUrl = ((NetflyPlayUrl) playItem).getPlayUrl();
                    String url = playUrl != null ? stripQuotes(playUrl) : null;
                    if (url != null && !StringsKt.isBlank(url) && seen.add(url)) {
                        serverUrls.add(url);
                    }
                }

                String turboSafeUrl = channel.getTurboUrl();
                List<NetflyPlayUrl> qualityPlayUrls = channel.getPlayUrlList();
                String turboSafe = turboSafeUrl != null ? stripQuotes(turboSafeUrl) : null;
                // Maps cleaned URL to trimmed quality. Entries with a blank URL or quality are
                // skipped, and a later entry with the same URL overwrites an earlier one.
                LinkedHashMap<String, String> qualityMap = new LinkedHashMap<>();
                if (qualityPlayUrls != null) {
                    for (NetflyPlayUrl playUrlItem : qualityPlayUrls) {
                        String playUrl = playUrlItem.getPlayUrl();
                        String url = playUrl != null ? stripQuotes(playUrl) : null;
                        String quality = playUrlItem.getQuality();
                        String qual = quality != null ? StringsKt.trim((CharSequence) quality).toString() : null;
                        if (url != null && !StringsKt.isBlank(url) && qual != null && !StringsKt.isBlank(qual)) {
                            qualityMap.put(url, qual);
                        }
                    }
                }

                // The turbo URL and turbo:// links are labelled "Multi"
                ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serverUrls, 10));
                // The number is the 1-based position in serverUrls, counting the turbo slot. For
                // [turbo, u1, u2] where only u1 has quality HD, the labels are Multi, HD and the
                // server_number string for 3.
                for (int i = 0; i < serverUrls.size(); i++) {
                    int number = i + 1;
                    String url = stripQuotes(serverUrls.get(i));
                    String label = "Multi";
                    if ((turboSafe == null || StringsKt.isBlank(turboSafe) || !url.equals(turboSafe))
                            && !StringsKt.startsWith(url, "turbo://", false)) {
                        if (qualityMap.containsKey(url)) {
                            label = qualityMap.get(url);
                        } else {
                            label = getString(R.string.server_number, number);
                        }
                    }
                    labels.add(label);
                }

                List<NetflyPlayUrl> headerPlayUrls = channel.getPlayUrlList();
                // Header maps are keyed by cleaned play URL and kept only when a play URL supplies
                // them; a later duplicate URL wins.
                LinkedHashMap<String, Object> dedicatedHeaders = new LinkedHashMap<>();
                if (headerPlayUrls != null) {
                    for (NetflyPlayUrl playUrlItem : headerPlayUrls) {
                        String playUrl = playUrlItem.getPlayUrl();
                        String url = playUrl != null ? stripQuotes(playUrl) : null;
                        if (url != null && !StringsKt.isBlank(url) && playUrlItem.getHeaders() != null) {
                            dedicatedHeaders.put(url, playUrlItem.getHeaders());
                        }
                    }
                }

                ArrayList perUrlHeaders = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serverUrls, 10));
                for (String url : serverUrls) {
                    // toMutableMap copies the map, so adding a User-Agent below does not change
                    // the headers held by the play URL item.
                    Map found = (Map) dedicatedHeaders.get(stripQuotes(url));
                    Map hdr;
                    if (found != null) {
                        hdr = MapsKt.toMutableMap(found);
                    } else {
                        hdr = new LinkedHashMap<>();
                    }
                    // The host match ignores case, and a User-Agent already supplied for that URL
                    // is kept.
                    if (StringsKt.contains(url, "media-host.example", true) && !hdr.containsKey("User-Agent")) {
                        hdr.put("User-Agent", "mediaplayer");
                    }
                    perUrlHeaders.add(hdr);
                }

                List<NetflyPlayUrl> p2pPlayUrls = channel.getPlayUrlList();
                // Records each play URL's P2P flag by cleaned URL; the turbo URL gets no entry
                // unless it is also a play URL.
                LinkedHashMap<String, Boolean> dedicatedUseP2P = new LinkedHashMap<>();
                if (p2pPlayUrls != null) {
                    for (NetflyPlayUrl playUrlItem : p2pPlayUrls) {
                        String playUrl = playUrlItem.getPlayUrl();
                        String url = playUrl != null ? stripQuotes(playUrl) : null;
                        if (url != null && !StringsKt.isBlank(url)) {
                            dedicatedUseP2P.put(url, playUrlItem.getUseP2P());
                        }
                    }
                }

                ArrayList<Boolean> perUrlUseP2P = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serverUrls, 10));
                for (String url : serverUrls) {
                    Boolean value = dedicatedUseP2P.get(stripQuotes(url));
                    // URLs with no entry, or a null flag, default to false.
                    perUrlUseP2P.add(value != null ? value : false);
                }

                names.add(channel.getName());
                String logo = channel.getLogo();
                logos.add(logo != null ? stripQuotes(logo) : "");
                ids.add(channel.getId());
                // Entries stay aligned even for a channel with no usable URL: its stream URL is ""
                // and its server list is empty.
                String first = (String) CollectionsKt.firstOrNull(serverUrls);
                streamUrls.add(first != null ? first : "");
                servers.add(serverUrls);
                qualityLabels.add(labels);
                headers.add(perUrlHeaders);
                useP2P.add(perUrlUseP2P);

                // DRM data comes from the first play URL
                List<NetflyPlayUrl> drmPlayUrls = channel.getPlayUrlList();
                // Uses the first play URL in the list's own order, not the first entry of the
                // sorted serverUrls.
                NetflyPlayUrl firstPlay = drmPlayUrls != null ? (NetflyPlayUrl) CollectionsKt.firstOrNull(drmPlayUrls) : null;
                drmKeyIds.add(firstPlay != null ? firstPlay.getDrmKeyId() : null);
                kids.add(firstPlay != null ? firstPlay.resolveKid() : null);
                keys.add(firstPlay != null ? firstPlay.resolveKey() : null);
            }
        } else {
            // Every item must be a Channel. Each gets a single server with label server 1, empty
            // headers, P2P off and no DRM values.
            for (Object item : (Iterable) displayedItems) {
                Channel channel = (Channel) item;
                String streamUrl = channel.getStreamUrl();
                String only = streamUrl != null ? stripQuotes(streamUrl) : "";
                names.add(channel.getName());
                String logo = channel.getLogo();
                logos.add(logo != null ? stripQuotes(logo) : "");
                ids.add(channel.getId());
                streamUrls.add(only);
                servers.add(CollectionsKt.listOf(only));
                qualityLabels.add(CollectionsKt.listOf(getString(R.string.server_number, 1)));
                headers.add(CollectionsKt.listOf(MapsKt.emptyMap()));
                useP2P.add(CollectionsKt.listOf(Boolean.FALSE));
                drmKeyIds.add(null);
                kids.add(null);
                keys.add(null);
            }
        }

        // Only the index and category id travel in the intent; the lists are handed over through
        // these static fields, replacing any previous playlist.
        LivePlaylist.names = names;
        LivePlaylist.logos = logos;
        LivePlaylist.ids = ids;
        LivePlaylist.streamUrls = streamUrls;
        LivePlaylist.servers = servers;
        LivePlaylist.qualityLabels = qualityLabels;
        LivePlaylist.headers = headers;
        LivePlaylist.useP2P = useP2P;
        LivePlaylist.drmKeyIds = drmKeyIds;
        LivePlaylist.kids = kids;
        LivePlaylist.keys = keys;

        Intent intent = new Intent(context, LocalPlayerActivity.class);
        intent.putExtra("iptv_initial_index", index);
        Category category = selectedCategory;
        intent.putExtra("category_id", category != null ? category.getId() : -1);
        // Starting the activity in a new task lets the context be any Context, not only an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows progress and hides the genre strip, then hands the name to a FragmentTask callback for
     * the channel load.
     */
    public final void loadChannelsByName(String categoryName) {
        progressBar.setVisibility(View.VISIBLE);
        rvGenreTabs.setVisibility(View.GONE);
        executor.loadChannels("", new FragmentTask(4, this, categoryName));
    }

    /**
     * Takes one of three paths: load by name in favorites-only mode, fetch by category id for a
     * normal category, or build the list from saved favorites.
     */
    public final void showCategoryChannels(Category category) {
        if (isFavoritesOnly) {
            loadChannelsByName(category.getName());
            return;
        }
        // The adapter and both lists are cleared first, so a tap during loading cannot open
        // channels from the previous category.
        rvChannels.setAdapter(null);
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        channels = EmptyList.INSTANCE;
        displayedItems = EmptyList.INSTANCE;

        // A category counts as favorites when its id is -999 or its name contains Favorites in any
        // case. For example, a category named "my favorites" takes the favorites path.
        if (category.getId() != -999 && !StringsKt.contains(category.getName(), FAVORITES_STRING, true)) {
            TaskRunner.loadCategoryChannels(executor, category.getId(), new ChannelsTask(this, 2));
            return;
        }

        rvGenreTabs.setVisibility(View.GONE);
        // requireContext throws if the fragment is detached, unlike the null check in openPlayer.
        List favorites = FavoritesStore.load(requireContext());
        if (favorites.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            channels = EmptyList.INSTANCE;
            displayedItems = EmptyList.INSTANCE;
            showChannels((List) EmptyList.INSTANCE);
            tvEmpty.setVisibility(View.VISIBLE);
            // This text is set after showChannels, so it replaces the generic no_data message that
            // call just set.
            tvEmpty.setText("No favorites added yet");
            return;
        }

        // Saved favorites are shown right away; channels stays empty so openPlayer uses these
        // Channel objects.
        ArrayList favoriteChannels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(favorites, 10));
        for (Object item : (Iterable) favorites) {
            FavoriteEntry entry = (FavoriteEntry) item;
            favoriteChannels.add(new Channel(entry.id, entry.name, entry.logo, FAVORITES_STRING, entry.url));
        }
        displayedItems = favoriteChannels;
        channels = EmptyList.INSTANCE;
        showChannels(favoriteChannels);
        progressBar.setVisibility(View.GONE);

        // Fetch live details for the saved favorites
        ArrayList favIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(favorites, 10));
        for (Object item : (Iterable) favorites) {
            favIds.add(((FavoriteEntry) item).id);
        }
        if (favIds.isEmpty()) {
            return;
        }
        // Saved ids go to a second load whose callback can refresh the shown favorites.
        executor.loadChannels("", new FragmentTask(5, this, favIds));
    }

    /**
     * An empty list shows the no_data message. A new adapter is built on every call, so the old
     * list is replaced, not updated.
     */
    public final void showChannels(List list) {
        if (list.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(getString(R.string.no_data));
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
        rvChannels.setAdapter(new ChannelAdapter(list, new ItemClickHandler(this, 0), 0));
    }

    /**
     * In normal mode it turns the stored categories into tabs synchronously. In favorites-only
     * mode it starts an asynchronous channel load instead.
     */
    public final void loadCategories() {
        rvChannels.setAdapter(null);
        rvGenreTabs.setVisibility(View.GONE);
        if (!isFavoritesOnly) {
            // Sorted with Selector(5) before mapping, so the tab order is that comparator's order.
            Iterable sorted = (Iterable) CollectionsKt.sortedWith((Iterable) categories, new Selector(5));
            ArrayList mapped = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
            for (Object item : sorted) {
                NetflyCategory dto = (NetflyCategory) item;
                String logo = dto.getLogo();
                if (logo == null) {
                    // Falls back to logoUrl when logo is null; the cleaning below does the same as
                    // stripQuotes.
                    logo = dto.getLogoUrl();
                }
                String cleanLogo;
                if (logo != null) {
                    cleanLogo = StringsKt.trim((CharSequence) StringsKt.replace(StringsKt.replace(logo, "`", "", false), "\"", "", false)).toString();
                } else {
                    cleanLogo = null;
                }
                Integer categoryId = dto.getCategoryId();
                Integer programTotal = dto.getProgramTotal();
                // A missing category id or program total becomes 0, and the cleaned logo fills
                // both image fields.
                mapped.add(new Category(categoryId != null ? categoryId : 0,
                        dto.getName(), cleanLogo, cleanLogo,
                        programTotal != null ? programTotal : 0));
            }
            showCategoryTabs(mapped);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        executor.loadChannels("", new ChannelsTask(this, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // If arguments exist but lack CATEGORY_ID, getInt yields -1 and the screen is treated as
        // the root.
        CATEGORY_ID = arguments != null ? arguments.getInt("CATEGORY_ID", -1) : -1;
        Bundle nameArguments = getArguments();
        String name;
        // Falls back to Categories when there are no arguments or the name key is absent.
        if (nameArguments == null || (name = nameArguments.getString("CATEGORY_NAME")) == null) {
            name = "Categories";
        }
        CATEGORY_NAME = name;
        Bundle logoArguments = getArguments();
        if (logoArguments != null) {
            logoArguments.getString("PARENT_LOGO");
        }
        Bundle initialArguments = getArguments();
        // Read here so showCategoryTabs can prefer this tab on the first selection.
        INITIAL_CATEGORY_ID = initialArguments != null ? initialArguments.getInt("INITIAL_CATEGORY_ID", -1) : -1;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs after onCreate, so CATEGORY_ID already reflects the arguments when the header is
        // chosen.
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        rvCategories = (RecyclerView) view.findViewById(R.id.rv_category_tabs);
        rvGenreTabs = (RecyclerView) view.findViewById(R.id.rv_genre_tabs);
        rvChannels = (RecyclerView) view.findViewById(R.id.recycler_view_channels);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        tvEmpty = (TextView) view.findViewById(R.id.tv_empty_message);

        View layoutSubHeader = view.findViewById(R.id.layout_sub_header);
        TextView tvCurrentCategory = (TextView) view.findViewById(R.id.tv_current_category);
        View btnBack = view.findViewById(R.id.btn_back);
        ChipGroup chipGroupMode = (ChipGroup) view.findViewById(R.id.chip_group_mode);
        View layoutModeSelection = view.findViewById(R.id.layout_mode_selection);

        // Sub-header for subcategories, mode selection for the root
        if (CATEGORY_ID != -1) {
            layoutSubHeader.setVisibility(View.VISIBLE);
            tvCurrentCategory.setText(CATEGORY_NAME);
            btnBack.setOnClickListener(new ClickHandler(1, this));
            layoutModeSelection.setVisibility(View.GONE);
        } else {
            layoutSubHeader.setVisibility(View.GONE);
            layoutModeSelection.setVisibility(View.VISIBLE);
            chipGroupMode.setOnCheckedChangeListener(new ModeChangeListener(4, this));
        }

        rvCategories.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        rvGenreTabs.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        // TV = 5 items in a row, mobile = 3
        Context context = requireContext();
        int spanCount;
        // If the mode lookup throws or gives no UiModeManager, the grid uses the phone width of 3.
        try {
            Object service = context.getSystemService(Context.UI_MODE_SERVICE);
            UiModeManager uiModeManager = service instanceof UiModeManager ? (UiModeManager) service : null;
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                spanCount = 5;
            } else {
                spanCount = 3;
            }
        } catch (Exception e) {
            spanCount = 3;
        }
        rvChannels.setLayoutManager(new GridLayoutManager(getContext(), spanCount));

        // Only the root screen starts a category load here. On a subcategory screen the progress
        // bar stays visible until other code changes it.
        progressBar.setVisibility(View.VISIBLE);
        if (CATEGORY_ID == -1) {
            executor.loadCategories(new ChannelsTask(this, 0));
        }
        return view;
    }

    /**
     * Sets the toolbar title only when the host is MainActivity: the categories title at the root,
     * the passed name otherwise.
     */
    @Override
    public final void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        if (CATEGORY_ID == -1) {
            if (mainActivity != null) {
                mainActivity.setToolbarTitle(getString(R.string.title_categories));
            }
        } else if (mainActivity != null) {
            mainActivity.setToolbarTitle(CATEGORY_NAME);
        }
    }

    /**
     * Drops categories with id 650 or a case-sensitive Test in the name. At the root in normal
     * mode it inserts the -999 favorites tab first, then fixes the selection and loads its
     * channels.
     */
    public final void showCategoryTabs(List categoryList) {
        ArrayList filtered = new ArrayList<>();
        for (Object item : (Iterable) categoryList) {
            Category category = (Category) item;
            if (category.getId() != 650 && !StringsKt.contains(category.getName(), "Test", false)) {
                filtered.add(item);
            }
        }
        ArrayList updatedCategories = (ArrayList) CollectionsKt.toMutableList((Collection) filtered);
        if (CATEGORY_ID == -1 && !isFavoritesOnly) {
            // Id -999 is the value showCategoryChannels checks to take the favorites path.
            updatedCategories.add(0, new Category(-999, FAVORITES_STRING, "res_id:2131231017", "res_id:2131231017", 0));
        }

        // First selection at the root uses INITIAL_CATEGORY_ID if it is present. If
        // INITIAL_CATEGORY_ID is 12 and no tab has that id, the first tab, favorites, is selected.
        if (selectedCategory == null && !updatedCategories.isEmpty()) {
            if (CATEGORY_ID == -1 && INITIAL_CATEGORY_ID != -1) {
                Category targetInitial = null;
                for (Object item : updatedCategories) {
                    if (((Category) item).getId() == INITIAL_CATEGORY_ID) {
                        targetInitial = (Category) item;
                        break;
                    }
                }
                selectedCategory = targetInitial != null ? targetInitial : (Category) updatedCategories.get(0);
            } else {
                selectedCategory = (Category) updatedCategories.get(0);
            }
        } else if (selectedCategory != null && !updatedCategories.isEmpty()) {
            // Keep the selection only if it is still in the list
            boolean isValid = false;
            for (Object item : updatedCategories) {
                if (((Category) item).getId() == selectedCategory.getId()) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
                selectedCategory = (Category) updatedCategories.get(0);
            }
        }

        // The adapter is given the selection so it can mark the active tab; taps go through
        // ItemClickHandler mode 1.
        CategoryAdapter adapter = new CategoryAdapter(updatedCategories, selectedCategory, new ItemClickHandler(this, 1));
        rvCategories.setAdapter(adapter);

        Category selected = selectedCategory;
        // With an empty list and no earlier selection nothing loads. An earlier selection survives
        // an empty list and is reloaded.
        if (selected != null) {
            if (isFavoritesOnly) {
                loadChannelsByName(selected.getName());
                return;
            }
            showCategoryChannels(selected);
        }
    }
}
