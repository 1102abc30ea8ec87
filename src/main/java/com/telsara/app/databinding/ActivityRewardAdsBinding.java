/*
 * Gives typed access to the reward-ads layout: a FrameLayout root plus a cancel TextView and a
 * watch-ad CardView. Both inflate overloads end in bind, which can also be called on a view tree
 * the caller already holds. bind either returns a fully filled object or throws, so the public
 * fields are set once and hold non-null views.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityRewardAdsBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final CardView btnWatchAd;

  private ActivityRewardAdsBinding(@NonNull FrameLayout rootView, @NonNull TextView btnCancel,
      @NonNull CardView btnWatchAd) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnWatchAd = btnWatchAd;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRewardAdsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRewardAdsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when attachToParent is true, so parent only supplies layout
    // params and the attaching happens next. attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_reward_ads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRewardAdsBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; on the first missing one, id names it in the error.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_watch_ad;
      CardView btnWatchAd = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchAd == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ActivityRewardAdsBinding((FrameLayout) rootView, btnCancel, btnWatchAd);
    }
    // Example: if btn_cancel exists but btn_watch_ad does not, id still holds btn_watch_ad when
    // the break is taken, and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
