/*
 * Gives typed access to the test launcher layout: a LinearLayout root and three required stream
 * Buttons. Callers use inflate, which inflates the layout and delegates to bind, or call bind on
 * an existing tree. bind looks each button up by ID and either returns a complete instance or
 * throws, naming the first ID it could not find.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityTestLauncherBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button streamButton1;

  @NonNull
  public final Button streamButton2;

  @NonNull
  public final Button streamButton3;

  private ActivityTestLauncherBinding(@NonNull LinearLayout rootView,
      @NonNull Button streamButton1, @NonNull Button streamButton2,
      @NonNull Button streamButton3) {
    this.rootView = rootView;
    this.streamButton1 = streamButton1;
    this.streamButton2 = streamButton2;
    this.streamButton3 = streamButton3;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestLauncherBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment: the root is created without container layout params, and the
    // caller must add it somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestLauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_test_launcher, parent, false);
    // Requires a non-null parent when attachToParent is true; a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestLauncherBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; on the first missing one, id names it in the error.
    int id;
    missingId: {
      id = R.id.stream_button_1;
      Button streamButton1 = ViewBindings.findChildViewById(rootView, id);
      if (streamButton1 == null) {
        break missingId;
      }

      id = R.id.stream_button_2;
      Button streamButton2 = ViewBindings.findChildViewById(rootView, id);
      if (streamButton2 == null) {
        break missingId;
      }

      id = R.id.stream_button_3;
      Button streamButton3 = ViewBindings.findChildViewById(rootView, id);
      if (streamButton3 == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; another root type throws
      // ClassCastException.
      return new ActivityTestLauncherBinding((LinearLayout) rootView, streamButton1, streamButton2,
          streamButton3);
    }
    // With buttons 2 and 3 both missing, id still holds stream_button_2 from the check that broke
    // out, so only that ID is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
