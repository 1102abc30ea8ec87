/*
 * Forwards each press on its dialog button, with the dialog and button index, to
 * AppUpdater.onDismissed.
 */
package app.channels;

import android.content.DialogInterface;


public final class AppUpdateDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppUpdater.onDismissed(dialogInterface, i);
    }
}
