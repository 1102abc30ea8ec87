/*
 * Sets a Switch from a two-button dialog and closes it: mode 0 checks the switch, any other value
 * unchecks it, and both then dismiss the AlertDialog.
 */
package com.telsara.app.ui;

import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

public final class SwitchDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final Switch toggle;
    public final AlertDialog dialog;

    public SwitchDialogClickListener(Switch toggle, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.toggle = toggle;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0 -> {
                toggle.setChecked(true);
                dialog.dismiss();
            }
            default -> {
                toggle.setChecked(false);
                dialog.dismiss();
            }
        }
    }
}
