/*
 * Binds the dialog_quality_selection layout, rooted in a CardView, to its RecyclerView and a
 * TextView. The inflate overloads build the tree and pass its root to bind. bind finds both
 * children by id and throws a NullPointerException naming the first one absent, so an instance
 * never holds a null field.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsara.app.R;

public final class DialogQualitySelectionBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final RecyclerView rvQualityOptions;

  @NonNull
  public final TextView tvDialogTitle;

  private DialogQualitySelectionBinding(@NonNull CardView rootView,
      @NonNull RecyclerView rvQualityOptions, @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.rvQualityOptions = rvQualityOptions;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQualitySelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root receives no layout params from one and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQualitySelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and a true attachToParent needs a non-null
    // parent for the addView below.
    View root = inflater.inflate(R.layout.dialog_quality_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQualitySelectionBinding bind(@NonNull View rootView) {
    // Each lookup that finds nothing breaks out to report the missing id.
    int id;
    missingId: {
      // rv_quality_options is checked before tv_dialog_title, so if both are missing, the error
      // names rv_quality_options.
      id = R.id.rv_quality_options;
      RecyclerView rvQualityOptions = ViewBindings.findChildViewById(rootView, id);
      if (rvQualityOptions == null) {
        break missingId;
      }

      id = R.id.tv_dialog_title;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a CardView.
      return new DialogQualitySelectionBinding((CardView) rootView, rvQualityOptions, tvDialogTitle);
    }
    // getResourceName turns the failed id into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
