/*
 * Wraps the R.layout.fragment_vod_browse tree under a LinearLayout root and exposes a ChipGroup,
 * two Chips, a ProgressBar, a RecyclerView and a TextView. Callers get a binding through inflate,
 * which creates the tree, or through bind, which resolves every id on an existing tree. Both paths
 * reach the private constructor only once all six lookups succeed.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentVodBrowseBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChipGroup chipGroupSort;

  @NonNull
  public final Chip chipLatest;

  @NonNull
  public final Chip chipPopular;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvContent;

  @NonNull
  public final TextView tvError;

  /**
   * Stores references only; it sets no listeners, adapters or view state, so callers configure the
   * views after obtaining the binding.
   */
  private FragmentVodBrowseBinding(@NonNull LinearLayout rootView,
      @NonNull ChipGroup chipGroupSort, @NonNull Chip chipLatest, @NonNull Chip chipPopular,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvContent,
      @NonNull TextView tvError) {
    this.rootView = rootView;
    this.chipGroupSort = chipGroupSort;
    this.chipLatest = chipLatest;
    this.chipPopular = chipPopular;
    this.progressBar = progressBar;
    this.rvContent = rvContent;
    this.tvError = tvError;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static FragmentVodBrowseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVodBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_vod_browse, parent, false);
    // When attachToParent is false, the returned root carries layout params from parent (if one
    // was given) but is not yet its child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVodBrowseBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, chip_group_sort first and tv_error last. If both chip_latest and
    // tv_error are missing, the lookups stop at chip_latest and only that id is reported.
    missingId: {
      id = R.id.chip_group_sort;
      ChipGroup chipGroupSort = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (chipGroupSort == null) {
        break missingId;
      }

      id = R.id.chip_latest;
      Chip chipLatest = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipLatest == null) {
        break missingId;
      }

      id = R.id.chip_popular;
      Chip chipPopular = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipPopular == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_content;
      RecyclerView rvContent = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout; with any other root it throws
      // ClassCastException instead of the missing-view exception.
      return new FragmentVodBrowseBinding((LinearLayout) rootView, chipGroupSort, chipLatest,
          chipPopular, progressBar, rvContent, tvError);
    }
    // Reached only through a break, with id set to the lookup that returned null; the
    // NullPointerException below propagates to whoever called bind or inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
