/*
 * Binds the dialog_match_details layout, rooted in a CardView, to seventeen typed child views: two
 * Buttons, two LinearLayouts, two ImageViews, a ProgressBar and ten TextViews. The inflate
 * overloads create the tree and hand its root to bind. bind checks each id in turn and throws as
 * soon as one is missing, so a returned binding has every field set. Callers then use the public
 * fields directly, and the class holds no state beyond these view references.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class DialogMatchDetailsBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button btnDismiss;

  @NonNull
  public final Button btnWatch;

  @NonNull
  public final LinearLayout containerStadium;

  @NonNull
  public final LinearLayout dialogDetailsContainer;

  @NonNull
  public final ImageView dialogImgTeam1;

  @NonNull
  public final ImageView dialogImgTeam2;

  @NonNull
  public final ProgressBar dialogProgress;

  @NonNull
  public final TextView dialogTvChannel;

  @NonNull
  public final TextView dialogTvCommentator;

  @NonNull
  public final TextView dialogTvScore;

  @NonNull
  public final TextView dialogTvStadium;

  @NonNull
  public final TextView dialogTvTeam1;

  @NonNull
  public final TextView dialogTvTeam2;

  @NonNull
  public final TextView dialogTvTime;

  @NonNull
  public final TextView labelChannel;

  @NonNull
  public final TextView labelCommentator;

  @NonNull
  public final TextView labelStadium;

  /**
   * Ten of these parameters are TextViews, so swapping two of them in the call at the end of bind
   * would still compile and silently mis-wire the fields. Keep that call's argument order matching
   * this list.
   */
  private DialogMatchDetailsBinding(@NonNull CardView rootView, @NonNull Button btnDismiss,
      @NonNull Button btnWatch, @NonNull LinearLayout containerStadium,
      @NonNull LinearLayout dialogDetailsContainer, @NonNull ImageView dialogImgTeam1,
      @NonNull ImageView dialogImgTeam2, @NonNull ProgressBar dialogProgress,
      @NonNull TextView dialogTvChannel, @NonNull TextView dialogTvCommentator,
      @NonNull TextView dialogTvScore, @NonNull TextView dialogTvStadium,
      @NonNull TextView dialogTvTeam1, @NonNull TextView dialogTvTeam2,
      @NonNull TextView dialogTvTime, @NonNull TextView labelChannel,
      @NonNull TextView labelCommentator, @NonNull TextView labelStadium) {
    this.rootView = rootView;
    this.btnDismiss = btnDismiss;
    this.btnWatch = btnWatch;
    this.containerStadium = containerStadium;
    this.dialogDetailsContainer = dialogDetailsContainer;
    this.dialogImgTeam1 = dialogImgTeam1;
    this.dialogImgTeam2 = dialogImgTeam2;
    this.dialogProgress = dialogProgress;
    this.dialogTvChannel = dialogTvChannel;
    this.dialogTvCommentator = dialogTvCommentator;
    this.dialogTvScore = dialogTvScore;
    this.dialogTvStadium = dialogTvStadium;
    this.dialogTvTeam1 = dialogTvTeam1;
    this.dialogTvTeam2 = dialogTvTeam2;
    this.dialogTvTime = dialogTvTime;
    this.labelChannel = labelChannel;
    this.labelCommentator = labelCommentator;
    this.labelStadium = labelStadium;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMatchDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from one and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMatchDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can derive layout params for the root, and
    // attaching happens separately below.
    View root = inflater.inflate(R.layout.dialog_match_details, parent, false);
    // A true attachToParent with a null parent fails here at addView, so callers must pass a
    // parent whenever they ask for attachment.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMatchDetailsBinding bind(@NonNull View rootView) {
    // Each lookup that finds nothing breaks out to report the missing id.
    int id;
    missingId: {
      // Ids are checked in alphabetical order of their names. When several are missing, only the
      // first in this order is reported.
      id = R.id.btn_dismiss;
      Button btnDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnDismiss == null) {
        break missingId;
      }

      id = R.id.btn_watch;
      Button btnWatch = ViewBindings.findChildViewById(rootView, id);
      if (btnWatch == null) {
        break missingId;
      }

      id = R.id.container_stadium;
      LinearLayout containerStadium = ViewBindings.findChildViewById(rootView, id);
      if (containerStadium == null) {
        break missingId;
      }

      id = R.id.dialog_details_container;
      LinearLayout dialogDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (dialogDetailsContainer == null) {
        break missingId;
      }

      id = R.id.dialog_img_team1;
      ImageView dialogImgTeam1 = ViewBindings.findChildViewById(rootView, id);
      if (dialogImgTeam1 == null) {
        break missingId;
      }

      id = R.id.dialog_img_team2;
      ImageView dialogImgTeam2 = ViewBindings.findChildViewById(rootView, id);
      if (dialogImgTeam2 == null) {
        break missingId;
      }

      // findChildViewById returns whatever type the variable asks for. If the layout had a
      // different view type under dialog_progress, this assignment would throw ClassCastException
      // instead of breaking out.
      id = R.id.dialog_progress;
      ProgressBar dialogProgress = ViewBindings.findChildViewById(rootView, id);
      if (dialogProgress == null) {
        break missingId;
      }

      id = R.id.dialog_tv_channel;
      TextView dialogTvChannel = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvChannel == null) {
        break missingId;
      }

      id = R.id.dialog_tv_commentator;
      TextView dialogTvCommentator = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvCommentator == null) {
        break missingId;
      }

      id = R.id.dialog_tv_score;
      TextView dialogTvScore = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvScore == null) {
        break missingId;
      }

      id = R.id.dialog_tv_stadium;
      TextView dialogTvStadium = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvStadium == null) {
        break missingId;
      }

      id = R.id.dialog_tv_team1;
      TextView dialogTvTeam1 = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvTeam1 == null) {
        break missingId;
      }

      id = R.id.dialog_tv_team2;
      TextView dialogTvTeam2 = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvTeam2 == null) {
        break missingId;
      }

      id = R.id.dialog_tv_time;
      TextView dialogTvTime = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvTime == null) {
        break missingId;
      }

      // The three label ids are required just like the rest, and none of the seventeen lookups is
      // optional.
      id = R.id.label_channel;
      TextView labelChannel = ViewBindings.findChildViewById(rootView, id);
      if (labelChannel == null) {
        break missingId;
      }

      id = R.id.label_commentator;
      TextView labelCommentator = ViewBindings.findChildViewById(rootView, id);
      if (labelCommentator == null) {
        break missingId;
      }

      id = R.id.label_stadium;
      TextView labelStadium = ViewBindings.findChildViewById(rootView, id);
      if (labelStadium == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed in is not a CardView, even when
      // every child was found.
      return new DialogMatchDetailsBinding((CardView) rootView, btnDismiss, btnWatch,
          containerStadium, dialogDetailsContainer, dialogImgTeam1, dialogImgTeam2, dialogProgress,
          dialogTvChannel, dialogTvCommentator, dialogTvScore, dialogTvStadium, dialogTvTeam1,
          dialogTvTeam2, dialogTvTime, labelChannel, labelCommentator, labelStadium);
    }
    // Example: btn_dismiss is found, but btn_watch is not. id then holds R.id.btn_watch when the
    // block is left, and the message reads "Missing required view with ID: " followed by its
    // package:id/btn_watch name. A failure always throws and never returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
