/*
 * Binds the dialog_telegram_join layout, rooted in a LinearLayout, to two MaterialButtons and a
 * MaterialCheckBox. The inflate overloads build the tree and pass its root to bind. bind resolves
 * each child by id in a fixed order and throws a NullPointerException naming the first one absent,
 * so a returned binding has all three fields set.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.telsara.app.R;

public final class DialogTelegramJoinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnJoin;

  @NonNull
  public final MaterialButton btnLater;

  @NonNull
  public final MaterialCheckBox cbDontShow;

  /**
   * Both buttons share a type, so swapping btnJoin and btnLater in the call at the end of bind
   * would still compile. Keep the argument order in line with this list.
   */
  private DialogTelegramJoinBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnJoin, @NonNull MaterialButton btnLater,
      @NonNull MaterialCheckBox cbDontShow) {
    this.rootView = rootView;
    this.btnJoin = btnJoin;
    this.btnLater = btnLater;
    this.cbDontShow = cbDontShow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTelegramJoinBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from one and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTelegramJoinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params, and a true attachToParent needs a non-null parent
    // for addView.
    View root = inflater.inflate(R.layout.dialog_telegram_join, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTelegramJoinBinding bind(@NonNull View rootView) {
    // Each lookup that finds nothing breaks out to report the missing id.
    int id;
    missingId: {
      // Lookup order is btn_join, btn_later, cb_dont_show, and only the first missing id is ever
      // reported.
      id = R.id.btn_join;
      MaterialButton btnJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnJoin == null) {
        break missingId;
      }

      id = R.id.btn_later;
      MaterialButton btnLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLater == null) {
        break missingId;
      }

      id = R.id.cb_dont_show;
      // The checkbox must be a MaterialCheckBox, because any other view type under cb_dont_show
      // fails this assignment with ClassCastException.
      MaterialCheckBox cbDontShow = ViewBindings.findChildViewById(rootView, id);
      if (cbDontShow == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new DialogTelegramJoinBinding((LinearLayout) rootView, btnJoin, btnLater,
          cbDontShow);
    }
    // The failed id is turned into its package:id/name form so the exception says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
