/*
 * Wraps the view tree of R.layout.fragment_search and keeps direct references to its LinearLayout
 * root and nine descendant views, so callers skip repeated findViewById lookups. Both inflate
 * overloads pass the tree to bind. bind resolves every required id in a fixed order and only then
 * calls the private constructor, so a binding never exists with a field unset. The references
 * cannot be reassigned after construction, and the views stay reachable for as long as the binding
 * is held.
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
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentSearchBinding {
  /**
   * Kept private and exposed twice, through getRoot as a plain View and through getRootLayout with
   * its concrete LinearLayout type; both return this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Chip chipAnime;

  @NonNull
  public final ChipGroup chipGroupFilters;

  @NonNull
  public final Chip chipLiveTv;

  @NonNull
  public final Chip chipMovies;

  @NonNull
  public final Chip chipTvShows;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewResults;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final TextView tvNoResults;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so the constructor
   * just copies references without checks.
   */
  private FragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull Chip chipAnime,
      @NonNull ChipGroup chipGroupFilters, @NonNull Chip chipLiveTv, @NonNull Chip chipMovies,
      @NonNull Chip chipTvShows, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerViewResults, @NonNull SearchView searchView,
      @NonNull TextView tvNoResults) {
    this.rootView = rootView;
    this.chipAnime = chipAnime;
    this.chipGroupFilters = chipGroupFilters;
    this.chipLiveTv = chipLiveTv;
    this.chipMovies = chipMovies;
    this.chipTvShows = chipTvShows;
    this.progressBar = progressBar;
    this.recyclerViewResults = recyclerViewResults;
    this.searchView = searchView;
    this.tvNoResults = tvNoResults;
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
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.chip_anime;
      Chip chipAnime = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipAnime == null) {
        break missingId;
      }

      id = R.id.chip_group_filters;
      ChipGroup chipGroupFilters = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (chipGroupFilters == null) {
        break missingId;
      }

      id = R.id.chip_live_tv;
      Chip chipLiveTv = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipLiveTv == null) {
        break missingId;
      }

      id = R.id.chip_movies;
      Chip chipMovies = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipMovies == null) {
        break missingId;
      }

      id = R.id.chip_tv_shows;
      Chip chipTvShows = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipTvShows == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view_results;
      RecyclerView recyclerViewResults = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewResults == null) {
        break missingId;
      }

      id = R.id.search_view;
      SearchView searchView = (SearchView) ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.tv_no_results;
      TextView tvNoResults = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvNoResults == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; any other root type throws ClassCastException here
      // even when all nine children were found.
      return new FragmentSearchBinding((LinearLayout) rootView, chipAnime, chipGroupFilters,
          chipLiveTv, chipMovies, chipTvShows, progressBar, recyclerViewResults, searchView,
          tvNoResults);
    }
    // getResourceName gives "package:type/entry", e.g. "com.telsara.app:id/chip_anime" when the
    // first lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
