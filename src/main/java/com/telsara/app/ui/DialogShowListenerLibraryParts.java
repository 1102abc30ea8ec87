package com.telsara.app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.telsara.app.R;

/** Parts of DialogShowListener moved aside: they call members that no file declares, and nothing builds them. Out of the build. */
final class DialogShowListenerLibraryParts {
    // --- moved from DialogShowListener: modes 0 and 1 call LocalPlayerActivity helpers that it does not declare
    /*
            case 0: {
                LocalPlayerActivity.onListDialogShown((RecyclerView) this.target, dialogInterface);
                break;
            }
            case 1: {
                LocalPlayerActivity.onSelectionDialogShown((RecyclerView) this.target, dialogInterface);
                break;
            }
    */
}
