/*
 * Binds the fragment_channels layout, rooted in a ConstraintLayout, to a ProgressBar, a
 * RecyclerView and an AppCompat Toolbar. The inflate overloads build the tree and hand its root to
 * bind. bind resolves each child by id in a fixed order and throws a NullPointerException naming
 * the first one missing, so a returned binding holds no null fields.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsara.app.R;

public final class FragmentChannelsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewChannels;

  /**
   * This is the androidx.appcompat Toolbar, not the framework one.
   */
  @NonNull
  public final Toolbar toolbar;

  private FragmentChannelsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerViewChannels,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.recyclerViewChannels = recyclerViewChannels;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root receives no layout params from one and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. A true
    // attachToParent still needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.fragment_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChannelsBinding bind(@NonNull View rootView) {
    // Each lookup that finds nothing breaks out to report the missing id.
    int id;
    missingId: {
      // These ids are shared with FragmentCategoriesBinding, but each search stays under the root
      // given here.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view_channels;
      RecyclerView recyclerViewChannels = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewChannels == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // A view under this id must be the androidx.appcompat Toolbar, because a framework
      // android.widget.Toolbar would fail this assignment with ClassCastException.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentChannelsBinding((ConstraintLayout) rootView, progressBar,
          recyclerViewChannels, toolbar);
    }
    // Example: if progress_bar and recycler_view_channels exist but toolbar does not, id holds
    // R.id.toolbar here, and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
