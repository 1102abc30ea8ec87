/*
 * Wraps a layout whose root view is itself the only Chip, so binding needs no child lookups.
 * inflate builds the view and passes it to bind, which casts the root and exposes that one object
 * both as getRoot and as chipCategory.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;
import com.telsara.app.R;

public final class ItemCategoryChipBinding implements ViewBinding {
  private final Chip rootView;

  public final Chip chipCategory;

  private ItemCategoryChipBinding(@NonNull Chip rootView, @NonNull Chip chipCategory) {
    this.rootView = rootView;
    this.chipCategory = chipCategory;
  }

  @Override
  @NonNull
  public Chip getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new chip rather than the parent, while the parent
    // still shapes its layout parameters; attaching happens by hand below, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_category_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryChipBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Same object as rootView; a root that is not a Chip fails here with ClassCastException.
    Chip chipCategory = (Chip) rootView;

    return new ItemCategoryChipBinding((Chip) rootView, chipCategory);
  }
}
