package app.channels;

import android.content.DialogInterface;

import com.telsara.app.util.AppUpdater$Companion;

public final class AppUpdateDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppUpdater$Companion.onDismissed(dialogInterface, i);
    }
}
