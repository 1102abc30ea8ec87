/*
 * Binds the item_episode layout, a LinearLayout row with an episode number and a title. inflate
 * builds the row and passes its root to bind, which finds both text views by id and constructs the
 * binding only if both exist. Otherwise it throws a NullPointerException naming the first missing
 * id.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsara.app.R;

public final class ItemEpisodeBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView tvEpisodeNumber;

  public final TextView tvEpisodeTitle;

  /**
   * Private so that every instance comes from bind with both fields already checked non-null.
   */
  private ItemEpisodeBinding(@NonNull LinearLayout rootView, @NonNull TextView tvEpisodeNumber,
      @NonNull TextView tvEpisodeTitle) {
    this.rootView = rootView;
    this.tvEpisodeNumber = tvEpisodeNumber;
    this.tvEpisodeTitle = tvEpisodeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the row itself; when attachToParent is true the row is
    // added here, so parent must not be null.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    // The number is looked up before the title, so a row missing both reports tv_episode_number.
    missingId: {
      id = R.id.tv_episode_number;
      TextView tvEpisodeNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeNumber == null) {
        break missingId;
      }

      id = R.id.tv_episode_title;
      TextView tvEpisodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ItemEpisodeBinding((LinearLayout) rootView, tvEpisodeNumber, tvEpisodeTitle);
    }
    // Reached only via a break, with id naming the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
