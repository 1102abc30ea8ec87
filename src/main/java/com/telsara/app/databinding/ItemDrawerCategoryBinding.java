/*
 * Binds the item_drawer_category layout: a CardView holding a category icon, a name and two
 * selection indicators. inflate builds the view and calls bind, which looks up all four children
 * by id and constructs the binding only when each is found. Either a fully populated binding comes
 * back or a NullPointerException names the first missing child.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telsara.app.R;

public final class ItemDrawerCategoryBinding implements ViewBinding {
  private final CardView rootView;

  public final ImageView imgCategoryIcon;

  /**
   * Typed as plain View, so the layout may use any view class for this id; the same holds for
   * indicatorSelectedRight.
   */
  public final View indicatorSelected;

  public final View indicatorSelectedRight;

  public final TextView tvCategoryName;

  /**
   * Private; bind is the only caller and passes nothing it has not already null-checked.
   */
  private ItemDrawerCategoryBinding(@NonNull CardView rootView,
      @NonNull ImageView imgCategoryIcon, @NonNull View indicatorSelected,
      @NonNull View indicatorSelectedRight, @NonNull TextView tvCategoryName) {
    this.rootView = rootView;
    this.imgCategoryIcon = imgCategoryIcon;
    this.indicatorSelected = indicatorSelected;
    this.indicatorSelectedRight = indicatorSelectedRight;
    this.tvCategoryName = tvCategoryName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the CardView itself so bind can search it; attaching is then done
    // manually, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_drawer_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerCategoryBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    // Checks run in the order icon, left indicator, right indicator, name, and the first null
    // exits the block; with both indicators missing, indicator_selected is the one reported.
    missingId: {
      id = R.id.img_category_icon;
      ImageView imgCategoryIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgCategoryIcon == null) {
        break missingId;
      }

      id = R.id.indicator_selected;
      View indicatorSelected = ViewBindings.findChildViewById(rootView, id);
      if (indicatorSelected == null) {
        break missingId;
      }

      id = R.id.indicator_selected_right;
      View indicatorSelectedRight = ViewBindings.findChildViewById(rootView, id);
      if (indicatorSelectedRight == null) {
        break missingId;
      }

      id = R.id.tv_category_name;
      TextView tvCategoryName = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryName == null) {
        break missingId;
      }

      // The root must be a CardView; any other class fails this cast with ClassCastException.
      return new ItemDrawerCategoryBinding((CardView) rootView, imgCategoryIcon, indicatorSelected,
          indicatorSelectedRight, tvCategoryName);
    }
    // Only a break leads here, so id holds exactly the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
