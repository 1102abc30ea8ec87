/*
 * Wraps the simple_spinner_item_white layout, whose root is itself a TextView, so no child lookup
 * is needed: bind casts the root and exposes the same object both as the root and as text1.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsara.app.R;

public final class SimpleSpinnerItemWhiteBinding {
    private final TextView rootView;

    public final TextView text1;

    private SimpleSpinnerItemWhiteBinding(TextView rootView, TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    public TextView getRoot() {
        return rootView;
    }

    public static SimpleSpinnerItemWhiteBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SimpleSpinnerItemWhiteBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.simple_spinner_item_white, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SimpleSpinnerItemWhiteBinding bind(View rootView) {
        // With no child lookup, nothing else would reject a null root, so it is checked explicitly
        // and reported with the parameter name.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        TextView text1 = (TextView) rootView;

        return new SimpleSpinnerItemWhiteBinding((TextView) rootView, text1);
    }
}
