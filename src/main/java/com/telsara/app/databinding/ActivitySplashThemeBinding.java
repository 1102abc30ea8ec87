/*
 * Gives typed access to the theme-choice layout: a FrameLayout root and three required CardViews
 * for dark, light and system. inflate delegates to bind, which looks up each card and throws
 * naming the first missing one. Otherwise bind builds an instance whose fields all refer to real
 * views.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivitySplashThemeBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView btnThemeDark;

  @NonNull
  public final CardView btnThemeLight;

  @NonNull
  public final CardView btnThemeSystem;

  private ActivitySplashThemeBinding(@NonNull FrameLayout rootView,
      @NonNull CardView btnThemeDark, @NonNull CardView btnThemeLight,
      @NonNull CardView btnThemeSystem) {
    this.rootView = rootView;
    this.btnThemeDark = btnThemeDark;
    this.btnThemeLight = btnThemeLight;
    this.btnThemeSystem = btnThemeSystem;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashThemeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashThemeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attach false makes inflate return the root view that bind needs. parent, when given,
    // only supplies layout params, and attachment happens next.
    View root = inflater.inflate(R.layout.activity_splash_theme, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashThemeBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; on the first missing one, id names it in the error.
    int id;
    missingId: {
      id = R.id.btn_theme_dark;
      CardView btnThemeDark = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeDark == null) {
        break missingId;
      }

      id = R.id.btn_theme_light;
      CardView btnThemeLight = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeLight == null) {
        break missingId;
      }

      id = R.id.btn_theme_system;
      CardView btnThemeSystem = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeSystem == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; another root type throws
      // ClassCastException rather than the missing-view error.
      return new ActivitySplashThemeBinding((FrameLayout) rootView, btnThemeDark, btnThemeLight,
          btnThemeSystem);
    }
    // Checks run dark, light, system, so a layout lacking both the light and system cards reports
    // btn_theme_light.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
