/*
 * Holds the views of the nav_header_main layout: an image and a version label under a
 * RelativeLayout root. The inflate overloads build the tree and call bind. bind finds both
 * children by id in order and, if either is absent, throws an exception naming the first one
 * missing.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class NavHeaderMainBinding {
    private final RelativeLayout rootView;

    public final ImageView imageView;

    public final TextView versionText;

    private NavHeaderMainBinding(RelativeLayout rootView, ImageView imageView,
            TextView versionText) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.versionText = versionText;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static NavHeaderMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static NavHeaderMainBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false so that bind receives the header root. Setting
        // attachToParent to true with a null parent makes addView throw.
        View root = inflater.inflate(R.layout.nav_header_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NavHeaderMainBinding bind(View rootView) {
        // On leaving the block early, id names the view that was not found.
        int id;
        missingId: {
            id = R.id.imageView;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.version_text;
            TextView versionText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (versionText == null) {
                break missingId;
            }

            // Only reached with both views non-null; the root must be a RelativeLayout or the cast
            // throws.
            return new NavHeaderMainBinding((RelativeLayout) rootView, imageView, versionText);
        }
        // Example: a header with the image but no version_text leaves id at version_text, whose
        // full resource name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
