/*
 * Binds the fragment_categories layout, rooted in a LinearLayout, to twelve typed child views: an
 * ImageView, two Chips, a ChipGroup, two LinearLayouts, a ProgressBar, three RecyclerViews and two
 * TextViews. The inflate overloads create the tree and pass its root to bind. bind looks up each
 * id in alphabetical order and stops at the first one missing, throwing a NullPointerException
 * with its resource name. A returned binding therefore has every field non-null, and callers reach
 * the views only through these public fields and getRoot.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.telsara.app.R;

public final class FragmentCategoriesBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout, and the value getRoot returns.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Chip chipByCategories;

  @NonNull
  public final Chip chipByProprieties;

  @NonNull
  public final ChipGroup chipGroupMode;

  @NonNull
  public final LinearLayout layoutModeSelection;

  @NonNull
  public final LinearLayout layoutSubHeader;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewChannels;

  @NonNull
  public final RecyclerView rvCategoryTabs;

  @NonNull
  public final RecyclerView rvGenreTabs;

  @NonNull
  public final TextView tvCurrentCategory;

  @NonNull
  public final TextView tvEmptyMessage;

  /**
   * The three RecyclerView parameters sit next to each other, as do the two Chips and the two
   * LinearLayouts. Swapping same-typed arguments in the call at the end of bind compiles silently,
   * so keep that call in this order.
   */
  private FragmentCategoriesBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull Chip chipByCategories, @NonNull Chip chipByProprieties,
      @NonNull ChipGroup chipGroupMode, @NonNull LinearLayout layoutModeSelection,
      @NonNull LinearLayout layoutSubHeader, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerViewChannels, @NonNull RecyclerView rvCategoryTabs,
      @NonNull RecyclerView rvGenreTabs, @NonNull TextView tvCurrentCategory,
      @NonNull TextView tvEmptyMessage) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.chipByCategories = chipByCategories;
    this.chipByProprieties = chipByProprieties;
    this.chipGroupMode = chipGroupMode;
    this.layoutModeSelection = layoutModeSelection;
    this.layoutSubHeader = layoutSubHeader;
    this.progressBar = progressBar;
    this.recyclerViewChannels = recyclerViewChannels;
    this.rvCategoryTabs = rvCategoryTabs;
    this.rvGenreTabs = rvGenreTabs;
    this.tvCurrentCategory = tvCurrentCategory;
    this.tvEmptyMessage = tvEmptyMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without a parent's layout params and never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params, and the next step does
    // the attaching. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_categories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCategoriesBinding bind(@NonNull View rootView) {
    // Each lookup that finds nothing breaks out to report the missing id.
    int id;
    missingId: {
      // Every lookup searches the root's whole subtree, so views nested inside other bound views
      // are still found directly from the root.
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // A Chip is found from the root by its own id whether or not it sits inside the ChipGroup
      // looked up below.
      id = R.id.chip_by_categories;
      Chip chipByCategories = ViewBindings.findChildViewById(rootView, id);
      if (chipByCategories == null) {
        break missingId;
      }

      id = R.id.chip_by_proprieties;
      Chip chipByProprieties = ViewBindings.findChildViewById(rootView, id);
      if (chipByProprieties == null) {
        break missingId;
      }

      id = R.id.chip_group_mode;
      ChipGroup chipGroupMode = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupMode == null) {
        break missingId;
      }

      id = R.id.layout_mode_selection;
      LinearLayout layoutModeSelection = ViewBindings.findChildViewById(rootView, id);
      if (layoutModeSelection == null) {
        break missingId;
      }

      id = R.id.layout_sub_header;
      LinearLayout layoutSubHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutSubHeader == null) {
        break missingId;
      }

      // R.id.progress_bar and R.id.recycler_view_channels are the same values
      // FragmentChannelsBinding uses. Each lookup is confined to the root passed in, so the two
      // layouts do not interfere.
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

      // The three RecyclerViews are matched only by id, so rv_category_tabs and rv_genre_tabs must
      // each be a RecyclerView or the assignment throws ClassCastException.
      id = R.id.rv_category_tabs;
      RecyclerView rvCategoryTabs = ViewBindings.findChildViewById(rootView, id);
      if (rvCategoryTabs == null) {
        break missingId;
      }

      id = R.id.rv_genre_tabs;
      RecyclerView rvGenreTabs = ViewBindings.findChildViewById(rootView, id);
      if (rvGenreTabs == null) {
        break missingId;
      }

      id = R.id.tv_current_category;
      TextView tvCurrentCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentCategory == null) {
        break missingId;
      }

      id = R.id.tv_empty_message;
      TextView tvEmptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyMessage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new FragmentCategoriesBinding((LinearLayout) rootView, btnBack, chipByCategories,
          chipByProprieties, chipGroupMode, layoutModeSelection, layoutSubHeader, progressBar,
          recyclerViewChannels, rvCategoryTabs, rvGenreTabs, tvCurrentCategory, tvEmptyMessage);
    }
    // Example: with btn_back through chip_group_mode present but layout_mode_selection absent, id
    // holds R.id.layout_mode_selection here, and the message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
