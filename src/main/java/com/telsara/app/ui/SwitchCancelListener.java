/*
 * When a dialog is cancelled, sets the given switch to a fixed state: checked for code 0 and
 * unchecked for any other code. That state is set whatever the switch showed before.
 */
package com.telsara.app.ui;

import android.content.DialogInterface;
import android.widget.Switch;

public final class SwitchCancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final Switch toggle;

    public SwitchCancelListener(Switch toggle, int action) {
        this.action = action;
        this.toggle = toggle;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.action) {
            case 0:
                this.toggle.setChecked(true);
                return;
            default:
                this.toggle.setChecked(false);
                return;
        }
    }
}
