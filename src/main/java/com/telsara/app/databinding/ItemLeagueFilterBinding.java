/*
 * Binds the item_league_filter layout, a CardView with a league logo and a name label. inflate
 * builds the card and hands its root to bind, which finds both children by id and constructs the
 * binding only if both are present. Otherwise a NullPointerException names the first missing id.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsara.app.R;

public final class ItemLeagueFilterBinding implements ViewBinding {
  private final CardView rootView;

  public final ImageView imgLeagueLogo;

  public final TextView tvLeagueNameFilter;

  /**
   * Private, so every instance comes from bind with both fields already checked non-null.
   */
  private ItemLeagueFilterBinding(@NonNull CardView rootView, @NonNull ImageView imgLeagueLogo,
      @NonNull TextView tvLeagueNameFilter) {
    this.rootView = rootView;
    this.imgLeagueLogo = imgLeagueLogo;
    this.tvLeagueNameFilter = tvLeagueNameFilter;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLeagueFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLeagueFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the CardView as the returned view so bind can search it; attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_league_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLeagueFilterBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    // The logo is checked before the name, so a card missing both reports img_league_logo.
    missingId: {
      id = R.id.img_league_logo;
      ImageView imgLeagueLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLeagueLogo == null) {
        break missingId;
      }

      id = R.id.tv_league_name_filter;
      TextView tvLeagueNameFilter = ViewBindings.findChildViewById(rootView, id);
      if (tvLeagueNameFilter == null) {
        break missingId;
      }

      // The root must be a CardView or this cast throws ClassCastException.
      return new ItemLeagueFilterBinding((CardView) rootView, imgLeagueLogo, tvLeagueNameFilter);
    }
    // Only a break gets here, with id still holding the view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
