/*
 * Inflates the network error layout, a LinearLayout root with a retry button, and binds that
 * button to btnRetry.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityNetworkErrorBinding {
    public final Button btnRetry;
    private final LinearLayout rootView;
    private ActivityNetworkErrorBinding(LinearLayout linearLayout, Button button) {
        this.rootView = linearLayout;
        this.btnRetry = button;
    }
    public static ActivityNetworkErrorBinding inflate(LayoutInflater layoutInflater) {
        // With a null parent and no attach, the root gets no parent LayoutParams, and the caller
        // adds the view itself.
        return inflate(layoutInflater, (ViewGroup) null, false);
    }
    public static ActivityNetworkErrorBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // inflate returns the layout root because attachToRoot is false; when z is true the root
        // is then added to viewGroup, which must be non-null.
        View view = layoutInflater.inflate(R.layout.activity_network_error, viewGroup, false);
        if (z) {
            viewGroup.addView(view);
        }
        return bind(view);
    }
    public static ActivityNetworkErrorBinding bind(View view) {
        int id = R.id.btn_retry;
        Button button = (Button) ViewBindings.findChildViewById(view, id);
        if (button != null) {
            return new ActivityNetworkErrorBinding((LinearLayout) view, button);
        }
        // Reached only when btn_retry is absent; the message carries that id's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
    public View getRoot() {
        return getRoot_2();
    }
    public LinearLayout getRoot_2() {
        return this.rootView;
    }
}
