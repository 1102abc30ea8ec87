package com.telsara.app.ui.home;

import android.view.View;
import com.telsara.app.ui.OptionAdapter;

/** Parts of FocusStateListener moved aside: they call members that no file declares, and nothing builds them. Out of the build. */
final class FocusStateListenerLibraryParts {
    // --- moved from FocusStateListener: both actions write a focused flag into an EventsLoader that no file declares, and nothing reads it
    /*
            case 0:
                ((EventsLoader) this.adapter.options).focused = hasFocus;
                return;
            default:
                ((EventsLoader) this.adapter.options).focused = hasFocus;
                return;
    */
}
