package com.telsara.app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Focuses the text field when a dialog shows.
 */
public final class EditTextDialogListener implements DialogInterface.OnShowListener {
    public final int type;

    public final EditText editText;

    public EditTextDialogListener(EditText editText, int type) {
        this.type = type;
        this.editText = editText;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.type) {
            // Moved aside to EditTextDialogListenerLibraryParts.java (out of the build): type 0 calls a LocalPlayerActivity helper that it does not declare
            default:
                // Other types only request focus, and a null field is ignored.
                EditText editText2 = editText;
                if (editText2 != null) {
                    editText2.requestFocus();
                    return;
                }
                return;
        }
    }
}
