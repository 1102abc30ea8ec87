/*
 * Inflates the main screen layout, a DrawerLayout with an app bar, a title row with menu, search
 * and settings buttons, a fragment container, a banner container, a BottomNavigationView and a
 * NavigationView, and exposes each as a public final field. Either inflate overload ends in bind,
 * which checks the views in a fixed order and throws for the first one absent, so a constructed
 * instance has no null fields. The root DrawerLayout is held both as rootView and as the public
 * drawerLayout field.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityMainBinding {
    public final AppBarLayout appBar;
    public final FrameLayout bannerContainer;
    public final ImageButton btnToolbarMenu;
    public final ImageButton btnToolbarSearch;
    public final ImageButton btnToolbarSettings;
    public final DrawerLayout drawerLayout;
    public final FrameLayout fragmentContainer;
    public final BottomNavigationView navView;
    public final NavigationView navigationView;
    public final TextView toolbarTitle;
    public final LinearLayout toolbarTitleArea;
    /**
     * Bound as a LinearLayout here, while ActivityChannelsBinding binds the same R.id.top_app_bar
     * as a MaterialToolbar; the cast that applies depends on which layout was inflated.
     */
    public final LinearLayout topAppBar;
    private final DrawerLayout rootView;
    /**
     * Binding is positional: the root comes first and again seventh, and the three ImageButtons
     * and the two FrameLayouts share types, so swapped arguments would compile and bind the wrong
     * views.
     */
    private ActivityMainBinding(DrawerLayout drawerLayout, AppBarLayout appBarLayout, FrameLayout frameLayout, ImageButton imageButton, ImageButton imageButton2, ImageButton imageButton3, DrawerLayout drawerLayout2, FrameLayout frameLayout2, BottomNavigationView bottomNavigationView, NavigationView navigationView, TextView textView, LinearLayout linearLayout, LinearLayout linearLayout2) {
        this.rootView = drawerLayout;
        this.appBar = appBarLayout;
        this.bannerContainer = frameLayout;
        this.btnToolbarMenu = imageButton;
        this.btnToolbarSearch = imageButton2;
        this.btnToolbarSettings = imageButton3;
        this.drawerLayout = drawerLayout2;
        this.fragmentContainer = frameLayout2;
        this.navView = bottomNavigationView;
        this.navigationView = navigationView;
        this.toolbarTitle = textView;
        this.toolbarTitleArea = linearLayout;
        this.topAppBar = linearLayout2;
    }
    public static ActivityMainBinding inflate(LayoutInflater layoutInflater) {
        // Inflates without a parent, so no LayoutParams are built for the root and the caller must
        // attach the returned view.
        return inflate(layoutInflater, (ViewGroup) null, false);
    }
    public static ActivityMainBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // attachToRoot is false so the DrawerLayout root comes back rather than viewGroup; with z
        // true, viewGroup must be non-null for the addView call.
        View view = layoutInflater.inflate(R.layout.activity_main, viewGroup, false);
        if (z) {
            viewGroup.addView(view);
        }
        return bind(view);
    }
    public static ActivityMainBinding bind(View view) {
        int id = R.id.app_bar;
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(view, id);
        if (appBarLayout != null) {
            id = R.id.banner_container;
            FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, id);
            if (frameLayout != null) {
                id = R.id.btn_toolbar_menu;
                ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(view, id);
                if (imageButton != null) {
                    id = R.id.btn_toolbar_search;
                    ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(view, id);
                    if (imageButton2 != null) {
                        id = R.id.btn_toolbar_settings;
                        ImageButton imageButton3 = (ImageButton) ViewBindings.findChildViewById(view, id);
                        if (imageButton3 != null) {
                            // The root cast happens after the five app bar and toolbar lookups, so
                            // a root that is not a DrawerLayout throws ClassCastException only
                            // once those five are found, and before the rest are checked.
                            DrawerLayout drawerLayout = (DrawerLayout) view;
                            id = R.id.fragment_container;
                            FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(view, id);
                            if (frameLayout2 != null) {
                                id = R.id.nav_view;
                                BottomNavigationView bottomNavigationView = (BottomNavigationView) ViewBindings.findChildViewById(view, id);
                                if (bottomNavigationView != null) {
                                    id = R.id.navigation_view;
                                    // nav_view must be a BottomNavigationView and navigation_view
                                    // a NavigationView; the casts fix which id carries which type.
                                    NavigationView navigationView = (NavigationView) ViewBindings.findChildViewById(view, id);
                                    if (navigationView != null) {
                                        id = R.id.toolbar_title;
                                        TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                                        if (textView != null) {
                                            id = R.id.toolbar_title_area;
                                            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                            if (linearLayout != null) {
                                                id = R.id.top_app_bar;
                                                LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                if (linearLayout2 != null) {
                                                    // The cast root fills both the rootView parameter
                                                    // and the drawerLayout parameter.
                                                    return new ActivityMainBinding(drawerLayout, appBarLayout, frameLayout, imageButton, imageButton2, imageButton3, drawerLayout, frameLayout2, bottomNavigationView, navigationView, textView, linearLayout, linearLayout2);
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
        // Example: if toolbar_title is missing, id is R.id.toolbar_title, the checks for
        // toolbar_title_area and top_app_bar never run, and the message names toolbar_title.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
    public View getRoot() {
        return getRoot_2();
    }
    /**
     * Returns the same DrawerLayout as getRoot and the drawerLayout field.
     */
    public DrawerLayout getRoot_2() {
        return this.rootView;
    }
}
