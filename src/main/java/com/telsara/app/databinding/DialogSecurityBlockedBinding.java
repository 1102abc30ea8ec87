/*
 * Binds the dialog_security_blocked layout, rooted in a LinearLayout, to a MaterialButton and a
 * TextView. The inflate overloads create the tree and pass its root to bind. bind looks up both
 * children by id and returns an instance only when both exist, otherwise throwing with the missing
 * id's name.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.telsara.app.R;

public final class DialogSecurityBlockedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnExit;

  @NonNull
  public final TextView tvSecurityMessage;

  private DialogSecurityBlockedBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnExit, @NonNull TextView tvSecurityMessage) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.tvSecurityMessage = tvSecurityMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSecurityBlockedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without a parent's layout params and never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSecurityBlockedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build layout params, while attaching is done manually.
    // A true attachToParent therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_security_blocked, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSecurityBlockedBinding bind(@NonNull View rootView) {
    // Each lookup that finds nothing breaks out to report the missing id.
    int id;
    missingId: {
      id = R.id.btn_exit;
      // The button must be a MaterialButton, because a plain Button under btn_exit would fail this
      // assignment with ClassCastException.
      MaterialButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.tv_security_message;
      TextView tvSecurityMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvSecurityMessage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new DialogSecurityBlockedBinding((LinearLayout) rootView, btnExit, tvSecurityMessage);
    }
    // Example: if btn_exit is present but tv_security_message is not, id holds
    // R.id.tv_security_message here, and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
