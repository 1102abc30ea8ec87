/*
 * Flips the given switch's checked state on each click of the view this listener is attached to.
 * The action code selects between two branches, but both perform the same flip, so every code
 * behaves alike.
 */
package com.telsara.app.ui;

import android.view.View;
import android.widget.Switch;

public final class SwitchToggleListener implements View.OnClickListener {
    public final int action;
    public final Switch toggle;

    public SwitchToggleListener(Switch toggle, int action) {
        this.action = action;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                Switch first = this.toggle;
                first.setChecked(!first.isChecked());
                return;
            default:
                Switch second = this.toggle;
                second.setChecked(!second.isChecked());
                return;
        }
    }
}
