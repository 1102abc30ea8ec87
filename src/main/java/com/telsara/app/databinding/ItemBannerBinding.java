/*
 * Binds the R.layout.item_banner tree, a LinearLayout root whose descendants include a CardView,
 * an ImageView, a nested LinearLayout and two TextViews, into one object with a field for each
 * view. inflate creates the tree, and bind looks up all five ids and builds the binding only when
 * every one is found.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ItemBannerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView bannerContainer;

  @NonNull
  public final TextView bannerDesc;

  @NonNull
  public final ImageView bannerImage;

  @NonNull
  public final LinearLayout bannerTextLayout;

  @NonNull
  public final TextView bannerTitle;

  /**
   * Called only from bind, which guarantees that all five arguments are non-null and belong to the
   * same inflated tree.
   */
  private ItemBannerBinding(@NonNull LinearLayout rootView, @NonNull CardView bannerContainer,
      @NonNull TextView bannerDesc, @NonNull ImageView bannerImage,
      @NonNull LinearLayout bannerTextLayout, @NonNull TextView bannerTitle) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.bannerDesc = bannerDesc;
    this.bannerImage = bannerImage;
    this.bannerTextLayout = bannerTextLayout;
    this.bannerTitle = bannerTitle;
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
  public static ItemBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBannerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.banner_container;
      CardView bannerContainer = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.banner_desc;
      TextView bannerDesc = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (bannerDesc == null) {
        break missingId;
      }

      id = R.id.banner_image;
      ImageView bannerImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bannerImage == null) {
        break missingId;
      }

      id = R.id.banner_text_layout;
      LinearLayout bannerTextLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bannerTextLayout == null) {
        break missingId;
      }

      id = R.id.banner_title;
      TextView bannerTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (bannerTitle == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new ItemBannerBinding((LinearLayout) rootView, bannerContainer, bannerDesc,
          bannerImage, bannerTextLayout, bannerTitle);
    }
    // Runs only after a break, so id is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
