/*
 * Dispatches clicks on the premium screen's controls to the fragment by action code. Codes 0 and 3
 * both start a purchase with two null arguments. Codes 1 and 2 buy the plan named yearly or
 * lifetime. Any other code opens a dialog built from an inflated layout.
 */
package com.telsara.app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.telsara.app.R;

public final class PremiumClickListener implements View.OnClickListener {
    public final int action;
    public final PremiumFragment fragment;

    public PremiumClickListener(PremiumFragment premiumFragment, int action) {
        this.action = action;
        this.fragment = premiumFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.fragment.startPurchase(null, null);
                return;
            case 1:
                this.fragment.purchasePlan("yearly");
                return;
            case 2:
                this.fragment.purchasePlan("lifetime");
                return;
            case 3:
                this.fragment.startPurchase(null, null);
                return;
            default:
                // Asks the user for an activation code in a dialog
                PremiumFragment premiumFragment = this.fragment;
                final View inflate = premiumFragment.getLayoutInflater().inflate(R.layout.dialog_enter_activation_code, null);
                final TextInputEditText textInputEditText = (TextInputEditText) inflate.findViewById(R.id.et_activation_code);
                // The positive button's listener is given both the code field and the fragment.
                // Cancel passes a null listener, so that button only dismisses the dialog.
                // requireContext throws if the fragment is not attached to a context.
                new AlertDialog.Builder(premiumFragment.requireContext(), R.style.AlertDialogTheme).setTitle(premiumFragment.getString(R.string.premium_enter_code)).setView(inflate).setPositiveButton(premiumFragment.getString(R.string.premium_activate), new androidx.media3.ui.q_2(1, textInputEditText, premiumFragment)).setNegativeButton(premiumFragment.getString(R.string.action_cancel), null).show();
                return;
        }
    }
}
