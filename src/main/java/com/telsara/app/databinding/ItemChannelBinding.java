/*
 * Binds the item_channel layout: a CardView root holding a delete button, an icon and a name
 * label. inflate builds the view tree and hands its root to bind, which finds each required child
 * by id before constructing the binding. Every public field is therefore non-null once an instance
 * exists. A layout lacking any of the three children makes bind throw rather than return a partial
 * binding.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsara.app.R;

public final class ItemChannelBinding implements ViewBinding {
  private final CardView rootView;

  public final ImageButton btnDelete;

  public final ImageView imgChannelIcon;

  public final TextView tvChannelName;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private ItemChannelBinding(@NonNull CardView rootView, @NonNull ImageButton btnDelete,
      @NonNull ImageView imgChannelIcon, @NonNull TextView tvChannelName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.imgChannelIcon = imgChannelIcon;
    this.tvChannelName = tvChannelName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the inflated CardView rather than the parent, so bind
    // receives the layout root; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    // Each lookup leaves the labeled block at the first miss, so only the first absent id is
    // reported, checked in the order delete button, icon, name; for example, if the icon and name
    // are both missing, the message names img_channel_icon.
    missingId: {
      id = R.id.btn_delete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.img_channel_icon;
      ImageView imgChannelIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgChannelIcon == null) {
        break missingId;
      }

      id = R.id.tv_channel_name;
      TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelName == null) {
        break missingId;
      }

      // A root that is not a CardView throws ClassCastException here, after all children were
      // found.
      return new ItemChannelBinding((CardView) rootView, btnDelete, imgChannelIcon, tvChannelName);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
