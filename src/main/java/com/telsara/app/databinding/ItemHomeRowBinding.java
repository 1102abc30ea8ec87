/*
 * Binds the item_home_row layout: a LinearLayout with a header holding a title and a see-more
 * label, a horizontally scrolling filter bar and a RecyclerView for the row's items. inflate
 * builds the row and passes its root to bind, which resolves all six children by id before
 * constructing the binding. When any is missing it throws a NullPointerException naming the first
 * one, so an existing binding always has every field set.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsara.app.R;

public final class ItemHomeRowBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * A TextView, so the layout must declare this id on a TextView or subclass for the typed lookup
   * to succeed.
   */
  public final TextView btnSeeMore;

  public final LinearLayout layoutFilters;

  public final LinearLayout layoutHeader;

  /**
   * Only the RecyclerView widget is exposed; giving it an adapter or layout manager is left to the
   * caller.
   */
  public final RecyclerView rvRowItems;

  public final HorizontalScrollView scrollFilters;

  public final TextView tvRowTitle;

  /**
   * Private; bind is the sole caller and only passes views it has found.
   */
  private ItemHomeRowBinding(@NonNull LinearLayout rootView, @NonNull TextView btnSeeMore,
      @NonNull LinearLayout layoutFilters, @NonNull LinearLayout layoutHeader,
      @NonNull RecyclerView rvRowItems, @NonNull HorizontalScrollView scrollFilters,
      @NonNull TextView tvRowTitle) {
    this.rootView = rootView;
    this.btnSeeMore = btnSeeMore;
    this.layoutFilters = layoutFilters;
    this.layoutHeader = layoutHeader;
    this.rvRowItems = rvRowItems;
    this.scrollFilters = scrollFilters;
    this.tvRowTitle = tvRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the row itself rather than the parent, so bind searches the right
    // tree; attaching is done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_home_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeRowBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    // Lookups run in the order see-more, filters, header, list, scroll view, title; the first null
    // breaks out, so a row missing both rv_row_items and tv_row_title reports rv_row_items.
    missingId: {
      id = R.id.btn_see_more;
      TextView btnSeeMore = ViewBindings.findChildViewById(rootView, id);
      if (btnSeeMore == null) {
        break missingId;
      }

      id = R.id.layout_filters;
      LinearLayout layoutFilters = ViewBindings.findChildViewById(rootView, id);
      if (layoutFilters == null) {
        break missingId;
      }

      id = R.id.layout_header;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.rv_row_items;
      RecyclerView rvRowItems = ViewBindings.findChildViewById(rootView, id);
      if (rvRowItems == null) {
        break missingId;
      }

      id = R.id.scroll_filters;
      // Found by id among all descendants, not just direct children of the root.
      HorizontalScrollView scrollFilters = ViewBindings.findChildViewById(rootView, id);
      if (scrollFilters == null) {
        break missingId;
      }

      id = R.id.tv_row_title;
      TextView tvRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRowTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ItemHomeRowBinding((LinearLayout) rootView, btnSeeMore, layoutFilters, layoutHeader,
          rvRowItems, scrollFilters, tvRowTitle);
    }
    // Reached only through a break; the resource name makes the error identify the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
