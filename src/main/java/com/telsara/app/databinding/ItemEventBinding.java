/*
 * Binds the item_event layout, a CardView showing a match: league name and image, two team images
 * and names, score, status, time, channel, commentator, a timer progress bar and a bottom strip.
 * inflate creates the card and hands its root to bind, which resolves thirteen children by id in a
 * fixed order. The binding is built only when all of them are found, so each public field is
 * non-null on any instance. The first absent child stops the lookup and is reported by resource
 * name in a NullPointerException.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsara.app.R;

public final class ItemEventBinding implements ViewBinding {
  private final CardView rootView;

  /**
   * Typed as LinearLayout, so the view with this id must be a LinearLayout or a subclass, or bind
   * fails with ClassCastException.
   */
  public final LinearLayout bottomInfoStrip;

  public final ImageView imgLeague;

  public final ImageView imgTeam1;

  public final ImageView imgTeam2;

  /**
   * A ProgressBar, so the layout must declare this id on a ProgressBar or a subclass for bind to
   * succeed.
   */
  public final ProgressBar progressTimer;

  public final TextView tvChannel;

  public final TextView tvCommentator;

  public final TextView tvLeagueName;

  public final TextView tvScore;

  public final TextView tvStatus;

  public final TextView tvTeam1Name;

  public final TextView tvTeam2Name;

  public final TextView tvTime;

  /**
   * Private; bind is the only caller and passes only views it has already null-checked.
   */
  private ItemEventBinding(@NonNull CardView rootView,
      @NonNull LinearLayout bottomInfoStrip, @NonNull ImageView imgLeague,
      @NonNull ImageView imgTeam1, @NonNull ImageView imgTeam2,
      @NonNull ProgressBar progressTimer, @NonNull TextView tvChannel,
      @NonNull TextView tvCommentator, @NonNull TextView tvLeagueName, @NonNull TextView tvScore,
      @NonNull TextView tvStatus, @NonNull TextView tvTeam1Name, @NonNull TextView tvTeam2Name,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.bottomInfoStrip = bottomInfoStrip;
    this.imgLeague = imgLeague;
    this.imgTeam1 = imgTeam1;
    this.imgTeam2 = imgTeam2;
    this.progressTimer = progressTimer;
    this.tvChannel = tvChannel;
    this.tvCommentator = tvCommentator;
    this.tvLeagueName = tvLeagueName;
    this.tvScore = tvScore;
    this.tvStatus = tvStatus;
    this.tvTeam1Name = tvTeam1Name;
    this.tvTeam2Name = tvTeam2Name;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated CardView as the return value so bind searches the card rather than
    // the parent; attachment then happens by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEventBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    // The order of these checks decides which id appears in the error: for a card missing both
    // progress_timer and tv_score, progress_timer is reported because it is looked up first.
    missingId: {
      id = R.id.bottom_info_strip;
      // The generic lookup casts to the declared type, so a view with the right id but a different
      // class throws ClassCastException instead of breaking out.
      LinearLayout bottomInfoStrip = ViewBindings.findChildViewById(rootView, id);
      if (bottomInfoStrip == null) {
        break missingId;
      }

      id = R.id.img_league;
      ImageView imgLeague = ViewBindings.findChildViewById(rootView, id);
      if (imgLeague == null) {
        break missingId;
      }

      id = R.id.img_team1;
      ImageView imgTeam1 = ViewBindings.findChildViewById(rootView, id);
      if (imgTeam1 == null) {
        break missingId;
      }

      id = R.id.img_team2;
      ImageView imgTeam2 = ViewBindings.findChildViewById(rootView, id);
      if (imgTeam2 == null) {
        break missingId;
      }

      id = R.id.progress_timer;
      ProgressBar progressTimer = ViewBindings.findChildViewById(rootView, id);
      if (progressTimer == null) {
        break missingId;
      }

      id = R.id.tv_channel;
      TextView tvChannel = ViewBindings.findChildViewById(rootView, id);
      if (tvChannel == null) {
        break missingId;
      }

      id = R.id.tv_commentator;
      TextView tvCommentator = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentator == null) {
        break missingId;
      }

      id = R.id.tv_league_name;
      TextView tvLeagueName = ViewBindings.findChildViewById(rootView, id);
      if (tvLeagueName == null) {
        break missingId;
      }

      id = R.id.tv_score;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_team1_name;
      TextView tvTeam1Name = ViewBindings.findChildViewById(rootView, id);
      if (tvTeam1Name == null) {
        break missingId;
      }

      id = R.id.tv_team2_name;
      TextView tvTeam2Name = ViewBindings.findChildViewById(rootView, id);
      if (tvTeam2Name == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Every child has been found by now; a root that is not a CardView still fails this cast.
      return new ItemEventBinding((CardView) rootView, bottomInfoStrip, imgLeague, imgTeam1,
          imgTeam2, progressTimer, tvChannel, tvCommentator, tvLeagueName, tvScore, tvStatus,
          tvTeam1Name, tvTeam2Name, tvTime);
    }
    // Only a break reaches this point, so id is the first child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
