/*
 * Adapts channel lookup results for LocalPlayerActivity. Modes 0 and 1 forward one fetched channel
 * and its error message, together with channelId, to the activity's onChannelFetched or
 * onChannelRefetched; every other mode searches a fetched list for channelId and reports through
 * the Function2 held in target.
 */
package com.telsara.app.ui;

import com.telsara.app.model.live.NetflyChannel;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Callbacks for LocalPlayerActivity channel lookups
public final class LocalPlayerCallback implements Function2 {
    public final int mode;
    public final Object target;
    public final int channelId;

    public LocalPlayerCallback(int channelId, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.channelId = channelId;
    }

    /**
     * Shortcut for mode 1 with the activity as target.
     */
    public LocalPlayerCallback(LocalPlayerActivity activity, int channelId) {
        this.mode = 1;
        this.channelId = channelId;
        this.target = activity;
    }

    @Override
    public final Object invoke(Object value, Object error) {
        switch (this.mode) {
            case 0: {
                NetflyChannel netflyChannel = (NetflyChannel) value;
                String message = (String) error;
                return LocalPlayerActivity.onChannelFetched(this.channelId, (LocalPlayerActivity) this.target, netflyChannel, message);
            }
            case 1: {
                NetflyChannel netflyChannel = (NetflyChannel) value;
                String message = (String) error;
                return LocalPlayerActivity.onChannelRefetched(this.channelId, (LocalPlayerActivity) this.target, netflyChannel, message);
            }
        }
        // Modes other than 0 and 1 reach this point: target must be a Function2 and value a list
        // of channels or null.
        List list = (List) value;
        String message = (String) error;
        Function2 channelData = (Function2) this.target;
        NetflyChannel found = null;
        if (list != null) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                NetflyChannel channel = (NetflyChannel) iterator.next();
                if (channel.getId() != this.channelId) continue;
                found = channel;
                break;
            }
        }
        // The first channel with a matching id is passed with a null error; otherwise, as also
        // with a null list, the callback gets null plus the incoming message, or Channel not found
        // when that message is null.
        if (found != null) {
            channelData.invoke(found, null);
        } else {
            message = message != null ? message : "Channel not found";
            channelData.invoke(null, message);
        }
        return Unit.INSTANCE;
    }
}
