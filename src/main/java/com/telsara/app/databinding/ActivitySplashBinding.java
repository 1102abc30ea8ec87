/*
 * Gives typed access to the splash layout: a FrameLayout root, three required language CardViews
 * and four optional views, which are a ProgressBar and three TextViews. inflate ends in bind. bind
 * throws if any required card is missing, but fills the optional fields with whatever the lookup
 * finds, which may be null. Callers must therefore null-check splashProgress and the three text
 * fields before using them, while the card fields are always set.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivitySplashBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView btnArabic;

  @NonNull
  public final CardView btnEnglish;

  @NonNull
  public final CardView btnFrench;

  /**
   * Null whenever the bound layout has no splash_progress view; the same holds for the three
   * TextView fields below, each for its own ID.
   */
  @Nullable
  public final ProgressBar splashProgress;

  @Nullable
  public final TextView tvLangDesc;

  @Nullable
  public final TextView tvSelectLang;

  @Nullable
  public final TextView tvStepLabel;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull CardView btnArabic,
      @NonNull CardView btnEnglish, @NonNull CardView btnFrench,
      @Nullable ProgressBar splashProgress, @Nullable TextView tvLangDesc,
      @Nullable TextView tvSelectLang, @Nullable TextView tvStepLabel) {
    this.rootView = rootView;
    this.btnArabic = btnArabic;
    this.btnEnglish = btnEnglish;
    this.btnFrench = btnFrench;
    this.splashProgress = splashProgress;
    this.tvLangDesc = tvLangDesc;
    this.tvSelectLang = tvSelectLang;
    this.tvStepLabel = tvStepLabel;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps parent only as the source of layout params and makes inflate return the
    // root. Attaching, if asked for, happens next and needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; on the first missing one, id names it in the error.
    int id;
    missingId: {
      id = R.id.btn_arabic;
      CardView btnArabic = ViewBindings.findChildViewById(rootView, id);
      if (btnArabic == null) {
        break missingId;
      }

      id = R.id.btn_english;
      CardView btnEnglish = ViewBindings.findChildViewById(rootView, id);
      if (btnEnglish == null) {
        break missingId;
      }

      id = R.id.btn_french;
      CardView btnFrench = ViewBindings.findChildViewById(rootView, id);
      if (btnFrench == null) {
        break missingId;
      }

      // These views are optional and may be absent from the layout.
      ProgressBar splashProgress = ViewBindings.findChildViewById(rootView, R.id.splash_progress);

      TextView tvLangDesc = ViewBindings.findChildViewById(rootView, R.id.tv_lang_desc);

      TextView tvSelectLang = ViewBindings.findChildViewById(rootView, R.id.tv_select_lang);

      TextView tvStepLabel = ViewBindings.findChildViewById(rootView, R.id.tv_step_label);

      // The cast assumes a FrameLayout root. For example, with only btn_arabic, btn_english and
      // btn_french present, this still succeeds and all four optional fields are null.
      return new ActivitySplashBinding((FrameLayout) rootView, btnArabic, btnEnglish, btnFrench,
          splashProgress, tvLangDesc, tvSelectLang, tvStepLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
