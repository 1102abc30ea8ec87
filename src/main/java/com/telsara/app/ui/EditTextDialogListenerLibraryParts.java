package com.telsara.app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

/** Parts of EditTextDialogListener moved aside: they call members that no file declares, and nothing builds them. Out of the build. */
final class EditTextDialogListenerLibraryParts {
    // --- moved from EditTextDialogListener: type 0 calls a LocalPlayerActivity helper that it does not declare
    /*
            case 0:
                // Type 0 hands off to LocalPlayerActivity together with the dialog.
                LocalPlayerActivity.focusTextOnShow(editText, dialogInterface);
                return;
    */
}
