/*
 * Binds the item_channel_list layout: a LinearLayout row with a Lottie now-playing animation, an
 * icon, a channel name and a now-playing label. inflate creates the row and passes its root to
 * bind, which resolves the four children by id and builds the binding only when all are present.
 * Callers therefore get either a binding whose fields are all non-null or a NullPointerException
 * naming the first missing view.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.telsara.app.R;

public final class ItemChannelListBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final LottieAnimationView animNowPlaying;

  public final ImageView imgChannelIcon;

  public final TextView tvChannelName;

  public final TextView tvNowPlaying;

  /**
   * Private, so only bind can construct it, and only after every child lookup succeeded.
   */
  private ItemChannelListBinding(@NonNull LinearLayout rootView,
      @NonNull LottieAnimationView animNowPlaying, @NonNull ImageView imgChannelIcon,
      @NonNull TextView tvChannelName, @NonNull TextView tvNowPlaying) {
    this.rootView = rootView;
    this.animNowPlaying = animNowPlaying;
    this.imgChannelIcon = imgChannelIcon;
    this.tvChannelName = tvChannelName;
    this.tvNowPlaying = tvNowPlaying;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater must return the row itself, not the parent, for bind to search the right tree,
    // hence false here and the manual addView when attachToParent is set.
    View root = inflater.inflate(R.layout.item_channel_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelListBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    // Lookups run in the order animation, icon, name, label; the first null breaks out with id
    // still set to that view, e.g. a row missing only tv_now_playing reports that id.
    missingId: {
      id = R.id.anim_now_playing;
      // The result is cast to the declared type, so a view with this id but another class throws
      // ClassCastException rather than the missing-view error.
      LottieAnimationView animNowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (animNowPlaying == null) {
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

      id = R.id.tv_now_playing;
      TextView tvNowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (tvNowPlaying == null) {
        break missingId;
      }

      return new ItemChannelListBinding((LinearLayout) rootView, animNowPlaying, imgChannelIcon,
          tvChannelName, tvNowPlaying);
    }
    // Only reached via a break; the resource name makes the thrown message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
