/*
 * Inflates the channel list layout and binds its progress bar, RecyclerView and top toolbar, all
 * under a CoordinatorLayout root. Both inflate overloads funnel into bind, which looks the three
 * views up in order and throws on the first one missing.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityChannelsBinding {
    private final CoordinatorLayout rootView;
    public final ProgressBar progressBar;
    public final RecyclerView recyclerViewChannels;
    public final MaterialToolbar topAppBar;
    private ActivityChannelsBinding(CoordinatorLayout coordinatorLayout, ProgressBar progressBar, RecyclerView recyclerView, MaterialToolbar materialToolbar) {
        this.rootView = coordinatorLayout;
        this.progressBar = progressBar;
        this.recyclerViewChannels = recyclerView;
        this.topAppBar = materialToolbar;
    }
    public static ActivityChannelsBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, (ViewGroup) null, false);
    }
    /**
     * attachToRoot is false so the returned view is the layout root itself; with z true it is then
     * added to viewGroup, which must be non-null.
     */
    public static ActivityChannelsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View view = layoutInflater.inflate(R.layout.activity_channels, viewGroup, false);
        if (z) {
            viewGroup.addView(view);
        }
        return bind(view);
    }
    public static ActivityChannelsBinding bind(View view) {
        int id = R.id.progress_bar;
        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, id);
        if (progressBar != null) {
            id = R.id.recycler_view_channels;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
            if (recyclerView != null) {
                // R.id.top_app_bar is shared by name with ActivityMainBinding, where the same id
                // is bound as a LinearLayout; here the view must be a MaterialToolbar or the cast
                // fails.
                id = R.id.top_app_bar;
                MaterialToolbar materialToolbar = (MaterialToolbar) ViewBindings.findChildViewById(view, id);
                if (materialToolbar != null) {
                    return new ActivityChannelsBinding((CoordinatorLayout) view, progressBar, recyclerView, materialToolbar);
                }
            }
        }
        // id still holds the last id tried, so a missing recycler_view_channels is reported by its
        // own resource name, and top_app_bar is never looked up.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
    public View getRoot() {
        return getRoot_2();
    }
    public CoordinatorLayout getRoot_2() {
        return this.rootView;
    }
}
