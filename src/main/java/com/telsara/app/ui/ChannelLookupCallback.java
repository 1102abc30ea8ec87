/*
 * Two-argument callback that receives a channel lookup result and routes it by id. Ids 0 and 1
 * pass the channel and error text, with the stored channel id, to static LocalPlayerActivity
 * handlers. Any other id takes a list of channels, picks the one whose id matches, and reports it
 * to a wrapped Function2 as either a channel or an error.
 */
package com.telsara.app.ui;

import com.telsara.app.model.live.NetflyChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.Iterator;
import java.util.List;

public final class ChannelLookupCallback implements Function2 {
    public final int id;
    public final Object $target;
    public final int $channelId;

    /**
     * Argument order here is channel id, then id, then target. Target must be a
     * LocalPlayerActivity for ids 0 and 1 and a Function2 for any other id, or the casts in invoke
     * fail.
     */
    public ChannelLookupCallback(int channelId, int id, Object target) {
        this.id = id;
        this.$target = target;
        this.$channelId = channelId;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.id) {
            case 0: {
                LocalPlayerActivity localPlayerActivity = (LocalPlayerActivity) this.$target;
                NetflyChannel netflyChannel = (NetflyChannel) first;
                String error = (String) second;
                return LocalPlayerActivity.onChannelFound(this.$channelId, localPlayerActivity, netflyChannel, error);
            }
            case 1: {
                LocalPlayerActivity localPlayerActivity2 = (LocalPlayerActivity) this.$target;
                NetflyChannel netflyChannel2 = (NetflyChannel) first;
                String error = (String) second;
                return LocalPlayerActivity.onChannelFetched(this.$channelId, localPlayerActivity2, netflyChannel2, error);
            }
            default: {
                Function2 callback = (Function2) this.$target;
                List list = (List) first;
                String error = (String) second;
                // Takes the first entry whose id equals $channelId. With ids [3, 5, 5] and
                // $channelId 5 it picks the entry at index 1, and a null list leaves the result
                // null.
                NetflyChannel netflyChannel3 = null;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        Object next = it.next();
                        if (((NetflyChannel) next).getId() == this.$channelId) {
                            netflyChannel3 = (NetflyChannel) next;
                            break;
                        }
                    }
                }
                if (netflyChannel3 != null) {
                    callback.invoke(netflyChannel3, null);
                } else if (error != null) {
                    callback.invoke(null, error);
                } else {
                    callback.invoke(null, "Channel not found");
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Always builds the id 1 variant, which forwards to onChannelFetched.
     */
    public ChannelLookupCallback(LocalPlayerActivity target, int channelId) {
        this.id = 1;
        this.$channelId = channelId;
        this.$target = target;
    }
}
