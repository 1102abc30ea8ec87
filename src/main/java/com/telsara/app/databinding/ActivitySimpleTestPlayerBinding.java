/*
 * Gives typed access to the simple test player layout: a LinearLayout root holding a media3
 * PlayerView, a status TextView, a stop Button and three stream Buttons. Callers get an instance
 * from inflate, which inflates the layout and hands the tree to bind, or from bind directly on a
 * tree they inflated themselves. bind checks all six views before it constructs anything, so an
 * instance exists only when every field refers to a real view.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivitySimpleTestPlayerBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the media3 PlayerView rather than View, so player-specific methods are reachable
   * without a cast.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final Button stopButton;

  @NonNull
  public final Button stream1Button;

  @NonNull
  public final Button stream2Button;

  @NonNull
  public final Button stream3Button;

  private ActivitySimpleTestPlayerBinding(@NonNull LinearLayout rootView,
      @NonNull PlayerView playerView, @NonNull TextView statusText, @NonNull Button stopButton,
      @NonNull Button stream1Button, @NonNull Button stream2Button, @NonNull Button stream3Button) {
    this.rootView = rootView;
    this.playerView = playerView;
    this.statusText = statusText;
    this.stopButton = stopButton;
    this.stream1Button = stream1Button;
    this.stream2Button = stream2Button;
    this.stream3Button = stream3Button;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimpleTestPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no layout params from a container and is not
    // attached anywhere; the caller adds getRoot() to a window or parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimpleTestPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view afterwards keeps the return value as the
    // layout root, which bind needs, rather than the parent that an attaching inflate would
    // return.
    View root = inflater.inflate(R.layout.activity_simple_test_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimpleTestPlayerBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; on the first missing one, id names it in the error.
    int id;
    missingId: {
      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.stop_button;
      Button stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.stream1_button;
      Button stream1Button = ViewBindings.findChildViewById(rootView, id);
      if (stream1Button == null) {
        break missingId;
      }

      id = R.id.stream2_button;
      Button stream2Button = ViewBindings.findChildViewById(rootView, id);
      if (stream2Button == null) {
        break missingId;
      }

      id = R.id.stream3_button;
      Button stream3Button = ViewBindings.findChildViewById(rootView, id);
      if (stream3Button == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout, matching the rootView field; another
      // root type throws ClassCastException instead of the missing-view error.
      return new ActivitySimpleTestPlayerBinding((LinearLayout) rootView, playerView, statusText,
          stopButton, stream1Button, stream2Button, stream3Button);
    }
    // With several views absent, only the first in check order is reported. For example, a layout
    // missing both stop_button and stream3_button gives an error naming stop_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
