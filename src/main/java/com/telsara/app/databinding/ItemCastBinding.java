/*
 * Holds references to a ShapeableImageView and two TextViews found inside the R.layout.item_cast
 * tree, alongside its LinearLayout root. bind checks all three ids before construction; inflate
 * creates the tree, optionally attaches it to a parent, and then calls bind.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.imageview.ShapeableImageView;
import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ItemCastBinding {
  /**
   * Returned unchanged by both getRoot and getRootLayout; only the declared return type differs.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView imgActor;

  @NonNull
  public final TextView tvActorName;

  @NonNull
  public final TextView tvActorRole;

  private ItemCastBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView imgActor,
      @NonNull TextView tvActorName, @NonNull TextView tvActorRole) {
    this.rootView = rootView;
    this.imgActor = imgActor;
    this.tvActorName = tvActorName;
    this.tvActorRole = tvActorRole;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static ItemCastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_cast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCastBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.img_actor;
      ShapeableImageView imgActor = (ShapeableImageView) ViewBindings.findChildViewById(rootView, id);
      if (imgActor == null) {
        break missingId;
      }

      id = R.id.tv_actor_name;
      TextView tvActorName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvActorName == null) {
        break missingId;
      }

      id = R.id.tv_actor_role;
      TextView tvActorRole = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvActorRole == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the root cast to LinearLayout still throws
      // ClassCastException if the layout's root has another type.
      return new ItemCastBinding((LinearLayout) rootView, imgActor, tvActorName, tvActorRole);
    }
    // Names the missing view, e.g. "com.telsara.app:id/tv_actor_role" if only the role text is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
