/*
 * Chains two asynchronous steps that open the live channel behind an event. A mode 0 instance
 * receives one fetched channel, picks a category id for it and asks LiveRepository for channels,
 * passing a new mode 1 instance as the callback. That mode 1 instance receives the channel list,
 * turns each channel into one entry of many parallel lists, publishes them on PlaylistManager and
 * starts LocalPlayerActivity at the wanted channel. Both modes ignore the error argument and
 * return Unit.
 */
package com.telsara.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telsara.app.R;
import app.playlist.PlaylistManager;
import app.live.LiveRepository;
import com.telsara.app.model.live.NetflyChannel;
import com.telsara.app.model.live.NetflyPlayUrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;

// Callbacks for opening an event's channel: mode 0 resolves the channel's category, mode 1 starts the player
public final class EventsChannelHandler implements Function2 {
    public final int mode;
    public final EventsFragment fragment;
    // mode 0: category used when the channel has none; mode 1: id of the channel to start at
    public final int categoryId;
    // mode 0: id of the channel to start at; mode 1: category id passed to the player
    public final int fallbackCategoryId;
    /**
     * Dialog shown while the lookup runs; mode 1 dismisses it just before launching the player and
     * leaves it open when the list is null or empty.
     */
    public final Dialog dialog;

    /**
     * catId2 fills fallbackCategoryId. Mode 0 builds its mode 1 successor by passing
     * fallbackCategoryId as the new categoryId and the resolved category as the new
     * fallbackCategoryId, so the two fields swap roles between the steps.
     */
    public EventsChannelHandler(EventsFragment fragment, int categoryId, int catId2, Dialog dialog, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.categoryId = categoryId;
        this.fallbackCategoryId = catId2;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke(Object value, Object error) {
        switch (this.mode) {
            case 0: {
                NetflyChannel netflyChannel = (NetflyChannel) value;
                EventsFragment eventsFragment = this.fragment;
                // A result arriving after the fragment is detached is dropped, here and in mode 1,
                // where requireContext and startActivity need an attached fragment.
                if (eventsFragment.isAdded()) {
                    // Category resolution falls through three sources: the channel's own
                    // categoryId, then the first entry of its categoryIds, then this.categoryId. A
                    // null channel or an empty list moves on to the next source. Example:
                    // categoryId null and categoryIds [7, 3] give 7.
                    Integer channelCategoryId = netflyChannel != null ? netflyChannel.getCategoryId() : null;
                    int resolvedCategoryId;
                    if (channelCategoryId != null) {
                        resolvedCategoryId = channelCategoryId;
                    } else {
                        List<Integer> categoryIds = netflyChannel != null ? netflyChannel.getCategoryIds() : null;
                        Integer firstCategoryId = categoryIds != null ? CollectionsKt.firstOrNull(categoryIds) : null;
                        if (firstCategoryId != null) {
                            resolvedCategoryId = firstCategoryId;
                        } else {
                            resolvedCategoryId = this.categoryId;
                        }
                    }
                    LiveRepository.fetchChannelById(eventsFragment.getLiveRepository(), resolvedCategoryId,
                            new EventsChannelHandler(eventsFragment, this.fallbackCategoryId, resolvedCategoryId, this.dialog, 1));
                }
                return Unit.INSTANCE;
            }
            default: {
                List list = (List) value;
                Fragment hostFragment = this.fragment;
                if (hostFragment.isAdded()) {
                    if (list != null && !list.isEmpty()) {
                        Iterator iterator = list.iterator();
                        int startIndex = 0;
                        // Finds the position of the channel whose id equals this.categoryId; when
                        // none matches, the index is reset to 0 below so playback starts at the
                        // first channel. Example: ids [5, 9, 12] with categoryId 9 give 1;
                        // categoryId 7 gives -1 and then 0.
                        while (true) {
                            if (!iterator.hasNext()) {
                                startIndex = -1;
                                break;
                            }
                            if (((NetflyChannel) iterator.next()).getId() == this.categoryId) {
                                break;
                            }
                            startIndex++;
                        }
                        if (startIndex < 0) {
                            startIndex = 0;
                        }
                        // Each list gets exactly one entry per channel in list order, so index i
                        // in every list describes the same channel and startIndex stays valid
                        // across all of them.
                        ArrayList names = new ArrayList();
                        ArrayList logos = new ArrayList();
                        ArrayList ids = new ArrayList();
                        ArrayList firstUrls = new ArrayList();
                        ArrayList urlLists = new ArrayList();
                        ArrayList labelLists = new ArrayList();
                        ArrayList headerLists = new ArrayList();
                        ArrayList p2pLists = new ArrayList();
                        ArrayList turboUrls = new ArrayList();
                        ArrayList drmKeyIds = new ArrayList();
                        ArrayList kids = new ArrayList();
                        ArrayList keys = new ArrayList();
                        ArrayList extraInfo = new ArrayList();
                        ArrayList extraInfoLists = new ArrayList();
                        for (NetflyChannel netflyChannel : (List<NetflyChannel>) list) {
                            ArrayList urls = new ArrayList();
                            ArrayList labels = new ArrayList();
                            ArrayList headerMaps = new ArrayList();
                            ArrayList p2pFlags = new ArrayList();
                            String turboUrl = netflyChannel.getTurboUrl();
                            // Shared empty header map for sources that carry no headers of their
                            // own.
                            Map noHeaders = MapsKt.emptyMap();
                            // A non-empty turbo URL always becomes the first source, labelled
                            // Turbo, with no headers and P2P off.
                            if (turboUrl != null && turboUrl.length() != 0) {
                                urls.add(netflyChannel.getTurboUrl());
                                labels.add("Turbo");
                                headerMaps.add(noHeaders);
                                p2pFlags.add(Boolean.FALSE);
                            }
                            List<NetflyPlayUrl> playUrlList = netflyChannel.getPlayUrlList();
                            if (playUrlList != null) {
                                int serverNumber = 0;
                                for (NetflyPlayUrl netflyPlayUrl : playUrlList) {
                                    // serverNumber counts every play URL entry, including those
                                    // skipped for an empty URL, so a label reflects the entry's
                                    // position in the full list. Example: entries [empty URL, URL
                                    // with null quality] yield one source labelled Server 2.
                                    serverNumber++;
                                    String playUrl = netflyPlayUrl.getPlayUrl();
                                    if (playUrl == null || playUrl.length() == 0) continue;
                                    urls.add(netflyPlayUrl.getPlayUrl());
                                    String quality = netflyPlayUrl.getQuality();
                                    if (quality == null) {
                                        quality = "Server " + serverNumber;
                                    }
                                    labels.add(quality);
                                    Map headers = netflyPlayUrl.getHeaders();
                                    // Headers default to the empty map, so headerMaps never holds
                                    // null and stays index-aligned with urls and labels.
                                    if (headers == null) {
                                        headers = noHeaders;
                                    }
                                    headerMaps.add(headers);
                                    p2pFlags.add(Boolean.valueOf(netflyPlayUrl.getUseP2P()));
                                }
                            }
                            // Guarantees at least one source per channel: with no non-empty turbo
                            // URL and no usable play URL, the channel gets a single HD entry whose
                            // URL is an empty string.
                            if (urls.isEmpty()) {
                                String fallbackUrl = netflyChannel.getTurboUrl();
                                if (fallbackUrl == null) {
                                    fallbackUrl = "";
                                }
                                urls.add(fallbackUrl);
                                labels.add("HD");
                                headerMaps.add(noHeaders);
                                p2pFlags.add(Boolean.FALSE);
                            }
                            names.add(netflyChannel.getName());
                            String logo = netflyChannel.getLogo();
                            if (logo == null) {
                                logo = "";
                            }
                            logos.add(logo);
                            ids.add(Integer.valueOf(netflyChannel.getId()));
                            // The first source chosen above, which is the turbo URL whenever one
                            // was present.
                            String firstUrl = (String) CollectionsKt.firstOrNull(urls);
                            if (firstUrl == null && (firstUrl = netflyChannel.getTurboUrl()) == null) {
                                firstUrl = "";
                            }
                            firstUrls.add(firstUrl);
                            urlLists.add(urls);
                            labelLists.add(labels);
                            headerLists.add(headerMaps);
                            p2pLists.add(p2pFlags);
                            turboUrls.add(netflyChannel.getTurboUrl());
                            // DRM key id, kid and key come from the first entry of the raw play
                            // URL list, even when that entry was skipped above for an empty URL,
                            // so they need not belong to the first source in urls. A channel
                            // without a play URL list gets null in all three.
                            List<NetflyPlayUrl> playUrls = netflyChannel.getPlayUrlList();
                            NetflyPlayUrl firstPlayUrl = playUrls != null ? CollectionsKt.firstOrNull(playUrls) : null;
                            drmKeyIds.add(firstPlayUrl != null ? firstPlayUrl.getDrmKeyId() : null);
                            playUrls = netflyChannel.getPlayUrlList();
                            firstPlayUrl = playUrls != null ? CollectionsKt.firstOrNull(playUrls) : null;
                            kids.add(firstPlayUrl != null ? firstPlayUrl.resolveKid() : null);
                            playUrls = netflyChannel.getPlayUrlList();
                            firstPlayUrl = playUrls != null ? CollectionsKt.firstOrNull(playUrls) : null;
                            keys.add(firstPlayUrl != null ? firstPlayUrl.resolveKey() : null);
                            // Null placeholders keep extraInfo and extraInfoLists the same length
                            // as the other lists.
                            extraInfo.add(null);
                            extraInfoLists.add(null);
                        }
                        // All fourteen static lists are replaced together before launch, so their
                        // indexes keep lining up with iptv_initial_index. These are the
                        // PlaylistManager lists LocalPlayerActivity reads.
                        PlaylistManager.movies = names;
                        PlaylistManager.series = logos;
                        PlaylistManager.liveCategories = ids;
                        PlaylistManager.channels = firstUrls;
                        PlaylistManager.vodCategories = urlLists;
                        PlaylistManager.seriesCategories = labelLists;
                        PlaylistManager.recentItems = headerLists;
                        PlaylistManager.rowCache = p2pLists;
                        PlaylistManager.favorites = turboUrls;
                        PlaylistManager.hiddenItems = drmKeyIds;
                        PlaylistManager.epgEntries = kids;
                        PlaylistManager.tags = keys;
                        PlaylistManager.pinnedItems = extraInfo;
                        PlaylistManager.historyItems = extraInfoLists;
                        this.dialog.dismiss();
                        Intent intent = new Intent(hostFragment.requireContext(), LocalPlayerActivity.class);
                        // iptv_initial_index is the position found above within the published
                        // lists; category_id carries the category resolved in mode 0.
                        intent.putExtra("iptv_initial_index", startIndex);
                        intent.putExtra("category_id", this.fallbackCategoryId);
                        hostFragment.startActivity(intent);
                    } else {
                        Toast.makeText(hostFragment.requireContext(), hostFragment.getString(R.string.events_channel_unavailable), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
