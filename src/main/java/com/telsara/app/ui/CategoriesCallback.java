/*
 * Routes a one-argument callback to one of three CategoriesFragment handlers, chosen by mode. Mode
 * 0 plays a channel, 1 selects a category, and any other value reports a focused channel. The
 * argument is cast to Channel or Category to match the mode, so a mismatched pair throws
 * ClassCastException.
 */
package com.telsara.app.ui;

import com.telsara.app.model.Category;
import com.telsara.app.model.Channel;

import kotlin.jvm.functions.Function1;

public final class CategoriesCallback implements Function1 {
    public final int mode;
    public final CategoriesFragment fragment;

    public CategoriesCallback(CategoriesFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0: {
                Channel ch = (Channel) obj;
                return CategoriesFragment.onChannelPlayClick(fragment, ch);
            }
            case 1: {
                Category cat = (Category) obj;
                return CategoriesFragment.onCategorySelected(fragment, cat);
            }
            default: {
                Channel ch = (Channel) obj;
                return CategoriesFragment.onChannelFocused(fragment, ch);
            }
        }
    }
}
