/*
 * Drives a two-stage channel open from the events screen. The id 0 stage receives one channel,
 * works out its category id and asks LiveRepository.fetchChannelById for that category, passing an
 * id 1 instance of this class as the next callback. The id 1 stage receives the category's
 * channels and finds the starting position. It flattens every channel into parallel lists stored
 * on static PlaylistManager fields, then dismisses the dialog and launches LocalPlayerActivity.
 * Both stages do nothing once the fragment is no longer added.
 */
package com.telsara.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.telsara.app.R;
import com.telsara.app.model.live.NetflyChannel;
import com.telsara.app.model.live.NetflyPlayUrl;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import app.playlist.PlaylistManager;
import app.live.LiveRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class EventChannelCallback implements Function2 {
    public final int id;
    public final EventsFragment this$0;
    /**
     * In the id 0 stage this is the fallback category id. In the id 1 stage it is the channel id
     * to start at.
     */
    public final int $categoryId;
    /**
     * In the id 0 stage this is handed to the next stage as its channel id. In the id 1 stage it
     * is the resolved category id sent as the category_id extra.
     */
    public final int $safeDefaultCategoryId;
    /**
     * Dismissed only after a non-empty list has been turned into playlist data.
     */
    public final Dialog $dialog;

    public EventChannelCallback(EventsFragment eventsFragment, int categoryId, int safeDefaultCategoryId, Dialog dialog, int id) {
        this.id = id;
        this.this$0 = eventsFragment;
        this.$categoryId = categoryId;
        this.$safeDefaultCategoryId = safeDefaultCategoryId;
        this.$dialog = dialog;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.id) {
            case 0: {
                NetflyChannel netflyChannel = (NetflyChannel) first;
                String error = (String) second;
                EventsFragment eventsFragment = this.this$0;
                // The result may arrive after the fragment has left its activity; in that case
                // nothing further is fetched.
                if (eventsFragment.isAdded()) {
                    int catId;
                    // Category choice runs in order: the channel's own category id, then the first
                    // of its category id list, then $categoryId. A channel with no category id and
                    // ids [7, 9] gives 7, and a null channel gives $categoryId.
                    Integer categoryId = netflyChannel != null ? netflyChannel.getCategoryId() : null;
                    if (categoryId != null) {
                        catId = categoryId.intValue();
                    } else {
                        List<Integer> categoryIds = netflyChannel != null ? netflyChannel.getCategoryIds() : null;
                        Integer firstCategoryId = categoryIds != null ? (Integer) CollectionsKt.firstOrNull(categoryIds) : null;
                        catId = firstCategoryId != null ? firstCategoryId.intValue() : this.$categoryId;
                    }
                    // The new instance gets $safeDefaultCategoryId in its first int slot and catId
                    // in its second. The next stage therefore searches for that id as a channel
                    // and reports catId as the category.
                    LiveRepository.fetchChannelById(eventsFragment.getLoader(), catId, new EventChannelCallback(eventsFragment, this.$safeDefaultCategoryId, catId, this.$dialog, 1));
                }
                return Unit.INSTANCE;
            }
            default: {
                List list = (List) first;
                String error = (String) second;
                EventsFragment eventsFragment2 = this.this$0;
                int targetChannelId = this.$categoryId;
                int categoryExtra = this.$safeDefaultCategoryId;
                Dialog dialog = this.$dialog;
                if (eventsFragment2.isAdded()) {
                    // A null or empty list shows a short toast; the dialog stays open and no
                    // activity is started.
                    if (list == null || list.isEmpty()) {
                        Toast.makeText(eventsFragment2.requireContext(), eventsFragment2.getString(R.string.events_channel_unavailable), 0).show();
                    } else {
                        Iterator it = list.iterator();
                        // Counts positions until the target id is met. Channel ids [4, 8, 15] with
                        // target 8 stop at 1. No match sets -1, which is then clamped to 0, so
                        // playback starts at the first channel.
                        int initialIndex = 0;
                        while (true) {
                            if (!it.hasNext()) {
                                initialIndex = -1;
                                break;
                            }
                            NetflyChannel netflyChannel2 = (NetflyChannel) it.next();
                            int channelId = netflyChannel2.getId();
                            if (channelId == targetChannelId) {
                                break;
                            }
                            initialIndex++;
                        }
                        if (initialIndex < 0) {
                            initialIndex = 0;
                        }
                        // Fourteen parallel lists get one entry per channel in list order, so
                        // index i in every list describes the same channel. The pinned and history
                        // lists hold only nulls to keep that alignment.
                        ArrayList names = new ArrayList();
                        ArrayList logos = new ArrayList();
                        ArrayList ids = new ArrayList();
                        ArrayList defaultUrls = new ArrayList();
                        ArrayList urlLists = new ArrayList();
                        ArrayList labelLists = new ArrayList();
                        ArrayList headerLists = new ArrayList();
                        ArrayList p2pLists = new ArrayList();
                        ArrayList turboUrls = new ArrayList();
                        ArrayList drmKeyIds = new ArrayList();
                        ArrayList kids = new ArrayList();
                        ArrayList keys = new ArrayList();
                        ArrayList pinnedItems = new ArrayList();
                        ArrayList historyItems = new ArrayList();
                        Iterator it2 = list.iterator();
                        while (it2.hasNext()) {
                            NetflyChannel netflyChannel3 = (NetflyChannel) it2.next();
                            ArrayList channelUrls = new ArrayList();
                            ArrayList channelLabels = new ArrayList();
                            ArrayList channelHeaders = new ArrayList();
                            ArrayList channelP2pFlags = new ArrayList();
                            String turboUrl = netflyChannel3.getTurboUrl();
                            Map emptyMaps = MapsKt.emptyMap();
                            // A non-empty turbo URL goes first in the channel's source list,
                            // labelled Turbo, with no headers and P2P off.
                            if (turboUrl != null && turboUrl.length() != 0) {
                                channelUrls.add(netflyChannel3.getTurboUrl());
                                channelLabels.add("Turbo");
                                channelHeaders.add(emptyMaps);
                                channelP2pFlags.add(Boolean.FALSE);
                            }
                            List<NetflyPlayUrl> playUrlList = netflyChannel3.getPlayUrlList();
                            if (playUrlList != null) {
                                int index = 0;
                                for (Object item : playUrlList) {
                                    // position is the one-based place in the full play URL list
                                    // and also counts entries skipped for an empty URL. So if the
                                    // first URL is empty and the second has no quality, the second
                                    // is labelled Server 2.
                                    int position = index + 1;
                                    // index turns negative only if the counter overflows, and
                                    // CollectionsKt.throwIndexOverflow then throws.
                                    if (index < 0) {
                                        CollectionsKt.throwIndexOverflow();
                                        throw null;
                                    }
                                    NetflyPlayUrl netflyPlayUrl = (NetflyPlayUrl) item;
                                    String playUrl = netflyPlayUrl.getPlayUrl();
                                    if (playUrl != null && playUrl.length() != 0) {
                                        channelUrls.add(netflyPlayUrl.getPlayUrl());
                                        String quality = netflyPlayUrl.getQuality();
                                        if (quality == null) {
                                            quality = "Server " + position;
                                        }
                                        channelLabels.add(quality);
                                        // Missing headers become the shared empty map, so every
                                        // header entry is non-null.
                                        Map headers = netflyPlayUrl.getHeaders();
                                        if (headers == null) {
                                            headers = emptyMaps;
                                        }
                                        channelHeaders.add(headers);
                                        channelP2pFlags.add(Boolean.valueOf(netflyPlayUrl.getUseP2P()));
                                    }
                                    index = position;
                                }
                            }
                            // When neither the turbo URL nor any play URL gave a source, one
                            // placeholder labelled HD is added, using the turbo URL or an empty
                            // string. Each channel therefore has at least one source.
                            if (channelUrls.isEmpty()) {
                                String turboUrl2 = netflyChannel3.getTurboUrl();
                                if (turboUrl2 == null) {
                                    turboUrl2 = "";
                                }
                                channelUrls.add(turboUrl2);
                                channelLabels.add("HD");
                                channelHeaders.add(emptyMaps);
                                channelP2pFlags.add(Boolean.FALSE);
                            }
                            names.add(netflyChannel3.getName());
                            String logo = netflyChannel3.getLogo();
                            if (logo == null) {
                                logo = "";
                            }
                            logos.add(logo);
                            ids.add(Integer.valueOf(netflyChannel3.getId()));
                            // The default URL is the first source chosen above, so the turbo URL
                            // wins when it is present.
                            String firstUrl = (String) CollectionsKt.firstOrNull(channelUrls);
                            String url;
                            if (firstUrl != null) {
                                url = firstUrl;
                            } else {
                                url = netflyChannel3.getTurboUrl();
                                if (url == null) {
                                    url = "";
                                }
                            }
                            defaultUrls.add(url);
                            urlLists.add(channelUrls);
                            labelLists.add(channelLabels);
                            headerLists.add(channelHeaders);
                            p2pLists.add(channelP2pFlags);
                            // The turbo URL is stored as returned, so this list can hold null
                            // where the lists above hold an empty string.
                            turboUrls.add(netflyChannel3.getTurboUrl());
                            NetflyPlayUrl firstPlayUrl;
                            List<NetflyPlayUrl> playUrlList2 = netflyChannel3.getPlayUrlList();
                            // DRM values come from the first play URL entry, even when that
                            // entry's URL was empty and skipped above. A missing or empty play URL
                            // list gives null for the key id, kid and key alike.
                            drmKeyIds.add((playUrlList2 == null || (firstPlayUrl = (NetflyPlayUrl) CollectionsKt.firstOrNull(playUrlList2)) == null) ? null : firstPlayUrl.getDrmKeyId());
                            List<NetflyPlayUrl> playUrlList3 = netflyChannel3.getPlayUrlList();
                            kids.add((playUrlList3 == null || (firstPlayUrl = (NetflyPlayUrl) CollectionsKt.firstOrNull(playUrlList3)) == null) ? null : firstPlayUrl.resolveKid());
                            List<NetflyPlayUrl> playUrlList4 = netflyChannel3.getPlayUrlList();
                            keys.add((playUrlList4 == null || (firstPlayUrl = (NetflyPlayUrl) CollectionsKt.firstOrNull(playUrlList4)) == null) ? null : firstPlayUrl.resolveKey());
                            pinnedItems.add(null);
                            historyItems.add(null);
                        }
                        // These assignments replace the previous static playlist as a whole. They
                        // run before startActivity, so every list is set by the time
                        // LocalPlayerActivity is launched.
                        PlaylistManager.movies = names;
                        PlaylistManager.series = logos;
                        PlaylistManager.liveCategories = ids;
                        PlaylistManager.channels = defaultUrls;
                        PlaylistManager.vodCategories = urlLists;
                        PlaylistManager.seriesCategories = labelLists;
                        PlaylistManager.recentItems = headerLists;
                        PlaylistManager.rowCache = p2pLists;
                        PlaylistManager.favorites = turboUrls;
                        PlaylistManager.hiddenItems = drmKeyIds;
                        PlaylistManager.epgEntries = kids;
                        PlaylistManager.tags = keys;
                        PlaylistManager.pinnedItems = pinnedItems;
                        PlaylistManager.historyItems = historyItems;
                        dialog.dismiss();
                        Intent intent = new Intent(eventsFragment2.requireContext(), (Class<?>) LocalPlayerActivity.class);
                        // iptv_initial_index is the clamped position found above, and category_id
                        // is the category resolved in the first stage.
                        intent.putExtra("iptv_initial_index", initialIndex);
                        intent.putExtra("category_id", categoryExtra);
                        eventsFragment2.startActivity(intent);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
