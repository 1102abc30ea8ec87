/*
 * Runnable that moves focus in LocalPlayerActivity to the item at a stored position. Type 0
 * targets the channel list and any other type the category list.
 */
package com.telsara.app.ui;

public final class LocalPlayerDelayedTask implements Runnable {
    public final int type;

    public final LocalPlayerActivity activity;

    /**
     * Position given to the constructor, passed through unchanged.
     */
    public final int value;

    public LocalPlayerDelayedTask(LocalPlayerActivity localPlayerActivity, int position, int type) {
        this.type = type;
        activity = localPlayerActivity;
        value = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                LocalPlayerActivity.focusChannelItem(activity, value);
                return;
            default:
                LocalPlayerActivity.focusCategoryItem(activity, value);
                return;
        }
    }
}
