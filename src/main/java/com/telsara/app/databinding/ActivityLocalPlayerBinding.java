/*
 * Inflates the local player layout, a DrawerLayout holding a media3 PlayerView, loading and error
 * views, brightness and volume slider rows, an EPG row, a channel search box and category and
 * channel RecyclerViews, and exposes each as a public final field. Instances come only from bind,
 * reached directly or through either inflate overload, and bind either fills all twenty public
 * fields or throws. The root DrawerLayout is stored twice, as the private rootView returned by
 * both getRoot methods and as the public drawerLayout field, so all three yield one object. The
 * references are set once in the constructor and never change.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityLocalPlayerBinding {
    public final ImageView btnClearSearch;
    public final ImageView btnCloseDrawer;
    public final LinearLayout drawerContent;
    /**
     * Same instance as rootView: bind passes the cast root for both parameters, so no lookup
     * stands behind this field.
     */
    public final DrawerLayout drawerLayout;
    public final TextView errorText;
    public final EditText etSearchChannel;
    public final ImageView icSearchIcon;
    public final LinearLayout layoutBrightnessSlider;
    public final LinearLayout layoutEpg;
    public final LinearLayout layoutSearch;
    public final LinearLayout layoutVolumeSlider;
    public final ProgressBar loadingSpinner;
    public final PlayerView playerView;
    public final ProgressBar progressBrightness;
    public final ProgressBar progressVolume;
    public final RecyclerView rvCategoryList;
    public final RecyclerView rvChannelList;
    /**
     * Typed as plain View, so the layout may declare any view class under search_divider without
     * breaking the cast in bind.
     */
    public final View searchDivider;
    public final TextView tvCategoryTitle;
    public final TextView tvEpg;
    private final DrawerLayout rootView;

    /**
     * Parameters after the first follow the alphabetical order of the ids, with the root
     * reappearing fifth as drawerLayout. Binding is positional, so swapping two same-typed
     * arguments such as the ProgressBars or RecyclerViews would still compile and put views in the
     * wrong fields.
     */
    private ActivityLocalPlayerBinding(DrawerLayout drawerLayout, ImageView imageView, ImageView imageView2, LinearLayout linearLayout, DrawerLayout drawerLayout2, TextView textView, EditText editText, ImageView imageView3, LinearLayout linearLayout2, LinearLayout linearLayout3, LinearLayout linearLayout4, LinearLayout linearLayout5, ProgressBar progressBar, PlayerView playerView, ProgressBar progressBar2, ProgressBar progressBar3, RecyclerView recyclerView, RecyclerView recyclerView2, View view, TextView textView2, TextView textView3) {
        this.rootView = drawerLayout;
        this.btnClearSearch = imageView;
        this.btnCloseDrawer = imageView2;
        this.drawerContent = linearLayout;
        this.drawerLayout = drawerLayout2;
        this.errorText = textView;
        this.etSearchChannel = editText;
        this.icSearchIcon = imageView3;
        this.layoutBrightnessSlider = linearLayout2;
        this.layoutEpg = linearLayout3;
        this.layoutSearch = linearLayout4;
        this.layoutVolumeSlider = linearLayout5;
        this.loadingSpinner = progressBar;
        this.playerView = playerView;
        this.progressBrightness = progressBar2;
        this.progressVolume = progressBar3;
        this.rvCategoryList = recyclerView;
        this.rvChannelList = recyclerView2;
        this.searchDivider = view;
        this.tvCategoryTitle = textView2;
        this.tvEpg = textView3;
    }

    public static ActivityLocalPlayerBinding inflate(LayoutInflater layoutInflater) {
        // With a null parent and no attach, the root's layout attributes get no LayoutParams from
        // a parent, and the caller must place the returned view.
        return inflate(layoutInflater, (ViewGroup) null, false);
    }

    public static ActivityLocalPlayerBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // attachToRoot stays false so inflate returns the DrawerLayout root, not viewGroup; when z
        // is true the root is added afterwards, and viewGroup must be non-null.
        View view = layoutInflater.inflate(R.layout.activity_local_player, viewGroup, false);
        if (z) {
            viewGroup.addView(view);
        }
        return bind(view);
    }

    /**
     * Twenty findChildViewById calls run in a fixed order, and id always holds the one being tried. The
     * exception after the chain therefore names the first view whose result was null.
     */
    public static ActivityLocalPlayerBinding bind(View view) {
        int id = R.id.btn_clear_search;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
        if (imageView != null) {
            id = R.id.btn_close_drawer;
            ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView2 != null) {
                id = R.id.drawer_content;
                LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
                if (linearLayout != null) {
                    // The cast sits between lookups: if the root is not a DrawerLayout, a
                    // ClassCastException is thrown here once the first three views are found,
                    // before any later view is checked and without the missing-view message.
                    DrawerLayout drawerLayout = (DrawerLayout) view;
                    id = R.id.error_text;
                    TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                    if (textView != null) {
                        id = R.id.et_search_channel;
                        EditText editText = (EditText) ViewBindings.findChildViewById(view, id);
                        if (editText != null) {
                            id = R.id.ic_search_icon;
                            ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(view, id);
                            if (imageView3 != null) {
                                id = R.id.layout_brightness_slider;
                                LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                if (linearLayout2 != null) {
                                    id = R.id.layout_epg;
                                    LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                    if (linearLayout3 != null) {
                                        id = R.id.layout_search;
                                        LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                        if (linearLayout4 != null) {
                                            id = R.id.layout_volume_slider;
                                            LinearLayout linearLayout5 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                            if (linearLayout5 != null) {
                                                id = R.id.loading_spinner;
                                                ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, id);
                                                if (progressBar != null) {
                                                    id = R.id.player_view;
                                                    // player_view is the same R.id value that
                                                    // ActivityPlayerBinding uses; each binding resolves
                                                    // it only within the tree it is given.
                                                    PlayerView playerView = (PlayerView) ViewBindings.findChildViewById(view, id);
                                                    if (playerView != null) {
                                                        id = R.id.progress_brightness;
                                                        ProgressBar progressBar2 = (ProgressBar) ViewBindings.findChildViewById(view, id);
                                                        if (progressBar2 != null) {
                                                            id = R.id.progress_volume;
                                                            // progress_brightness and progress_volume share a
                                                            // type, so only the id decides which bar lands in
                                                            // which field.
                                                            ProgressBar progressBar3 = (ProgressBar) ViewBindings.findChildViewById(view, id);
                                                            if (progressBar3 != null) {
                                                                id = R.id.rv_category_list;
                                                                RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
                                                                if (recyclerView != null) {
                                                                    id = R.id.rv_channel_list;
                                                                    RecyclerView recyclerView2 = (RecyclerView) ViewBindings.findChildViewById(view, id);
                                                                    if (recyclerView2 != null) {
                                                                        id = R.id.search_divider;
                                                                        // The cast to View cannot fail, so for
                                                                        // search_divider only presence is checked.
                                                                        View view2 = (View) ViewBindings.findChildViewById(view, id);
                                                                        if (view2 != null) {
                                                                            id = R.id.tv_category_title;
                                                                            TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
                                                                            if (textView2 != null) {
                                                                                id = R.id.tv_epg;
                                                                                TextView textView3 = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                if (textView3 != null) {
                                                                                    // drawerLayout is passed twice, filling both
                                                                                    // rootView and the public drawerLayout field.
                                                                                    return new ActivityLocalPlayerBinding(drawerLayout, imageView, imageView2, linearLayout, drawerLayout, textView, editText, imageView3, linearLayout2, linearLayout3, linearLayout4, linearLayout5, progressBar, playerView, progressBar2, progressBar3, recyclerView, recyclerView2, view2, textView2, textView3);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: with every view present except layout_epg, the chain stops after
        // layout_brightness_slider, id equals R.id.layout_epg, and the message ends with that id's
        // name in package:id/layout_epg form.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * Returns the same object as getRoot and the drawerLayout field, typed as DrawerLayout so
     * callers need no cast.
     */
    public DrawerLayout getRoot_2() {
        return this.rootView;
    }
}
