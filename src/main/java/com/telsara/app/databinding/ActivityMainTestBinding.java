/*
 * Inflates a small test layout whose LinearLayout root holds one button, and exposes that button
 * as simplePlayerButton once bind has confirmed it exists.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityMainTestBinding {
    private final LinearLayout rootView;
    public final Button simplePlayerButton;
    private ActivityMainTestBinding(LinearLayout linearLayout, Button button) {
        this.rootView = linearLayout;
        this.simplePlayerButton = button;
    }
    public static ActivityMainTestBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, (ViewGroup) null, false);
    }
    /**
     * attachToRoot is false so the LinearLayout root is returned; when z is true it is added to
     * viewGroup afterwards, which must then be non-null.
     */
    public static ActivityMainTestBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View view = layoutInflater.inflate(R.layout.activity_main_test, viewGroup, false);
        if (z) {
            viewGroup.addView(view);
        }
        return bind(view);
    }
    public static ActivityMainTestBinding bind(View view) {
        int id = R.id.simple_player_button;
        Button button = (Button) ViewBindings.findChildViewById(view, id);
        if (button != null) {
            // With a single required view there is no chain: the root is cast to LinearLayout only
            // after the button is found.
            return new ActivityMainTestBinding((LinearLayout) view, button);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
    public View getRoot() {
        return getRoot_2();
    }
    /**
     * Same object as getRoot, typed as LinearLayout.
     */
    public LinearLayout getRoot_2() {
        return this.rootView;
    }
}
