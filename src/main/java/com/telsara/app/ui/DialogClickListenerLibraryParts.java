package com.telsara.app.ui;

import android.app.Dialog;
import android.view.View;

/** Parts of DialogClickListener moved aside: they call members that no file declares, and nothing builds them. Out of the build. */
final class DialogClickListenerLibraryParts {
    // --- moved from DialogClickListener: modes 1 to 3 call LocalPlayerActivity helpers that it does not declare (it dismisses inline)
    /*
            case 1 -> LocalPlayerActivity.dismissServerDialog(dialog, view);
            case 2 -> LocalPlayerActivity.dismissDialog(dialog, view);
            case 3 -> LocalPlayerActivity.dismissExternalAudioDialog(dialog, view);
    */
}
