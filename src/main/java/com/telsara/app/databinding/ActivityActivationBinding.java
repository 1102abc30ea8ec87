/*
 * Inflates the activation layout and keeps typed references to its two buttons, code entry field,
 * progress bar and error text. Both inflate overloads end in bind, which returns a fully populated
 * instance or throws, so no public field is ever null.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityActivationBinding {
    private final FrameLayout rootView;
    public final Button btnActivate;
    public final Button btnTelegram;
    public final TextInputEditText etActivationCode;
    public final ProgressBar progressBar;
    public final TextView tvError;
    private ActivityActivationBinding(FrameLayout frameLayout, Button button, Button button2, TextInputEditText textInputEditText, ProgressBar progressBar, TextView textView) {
        this.rootView = frameLayout;
        this.btnActivate = button;
        this.btnTelegram = button2;
        this.etActivationCode = textInputEditText;
        this.progressBar = progressBar;
        this.tvError = textView;
    }
    public static ActivityActivationBinding inflate(LayoutInflater layoutInflater) {
        // With a null parent and no attach, the root gets no LayoutParams from a parent, and the
        // caller must place the returned view itself.
        return inflate(layoutInflater, (ViewGroup) null, false);
    }
    public static ActivityActivationBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // attachToRoot stays false so inflate returns the layout's own root rather than viewGroup,
        // which is what bind casts; when z is true the root is added afterwards, and viewGroup
        // must then be non-null.
        View view = layoutInflater.inflate(R.layout.activity_activation, viewGroup, false);
        if (z) {
            viewGroup.addView(view);
        }
        return bind(view);
    }
    public static ActivityActivationBinding bind(View view) {
        // id is reassigned before each findChildViewById call, so a null result names that view in the
        // exception and no later call is made.
        int id = R.id.btn_activate;
        Button button = (Button) ViewBindings.findChildViewById(view, id);
        if (button != null) {
            id = R.id.btn_telegram;
            Button button2 = (Button) ViewBindings.findChildViewById(view, id);
            if (button2 != null) {
                id = R.id.et_activation_code;
                TextInputEditText textInputEditText = (TextInputEditText) ViewBindings.findChildViewById(view, id);
                if (textInputEditText != null) {
                    id = R.id.progress_bar;
                    ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, id);
                    if (progressBar != null) {
                        id = R.id.tv_error;
                        TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                        if (textView != null) {
                            // The root is cast only after all five lookups succeed, so a root that
                            // is not a FrameLayout fails here with ClassCastException instead of
                            // the missing-view message.
                            return new ActivityActivationBinding((FrameLayout) view, button, button2, textInputEditText, progressBar, textView);
                        }
                    }
                }
            }
        }
        // Example: if et_activation_code is absent, the chain stops at the third lookup and the
        // message ends with a name of the form package:id/et_activation_code.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
    public View getRoot() {
        return getRoot_2();
    }
    public FrameLayout getRoot_2() {
        return this.rootView;
    }
}
