/*
 * Wraps a layout whose root view is itself a TextView, so binding needs no child lookups. inflate
 * builds the view and bind casts it, exposing the same object through getRoot and tvLeagueName.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telsara.app.R;

public final class ItemLeagueHeaderBinding implements ViewBinding {
  private final TextView rootView;

  public final TextView tvLeagueName;

  private ItemLeagueHeaderBinding(@NonNull TextView rootView, @NonNull TextView tvLeagueName) {
    this.rootView = rootView;
    this.tvLeagueName = tvLeagueName;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLeagueHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLeagueHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated TextView as the return value rather than the parent; attaching is
    // done by hand, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_league_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLeagueHeaderBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same object as rootView; a root of any other class throws ClassCastException here.
    TextView tvLeagueName = (TextView) rootView;

    return new ItemLeagueHeaderBinding((TextView) rootView, tvLeagueName);
  }
}
