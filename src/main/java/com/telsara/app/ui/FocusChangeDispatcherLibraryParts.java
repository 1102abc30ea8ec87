package com.telsara.app.ui;

import android.view.View;
import android.widget.ScrollView;
import com.telsara.app.model.Channel;
import tasks.IndexedRunnable;

/** Parts of FocusChangeDispatcher moved aside: they call members that no file declares, and nothing builds them. Out of the build. */
final class FocusChangeDispatcherLibraryParts {
    // --- moved from FocusChangeDispatcher: the scroll kind posts tasks.IndexedRunnable, which no file declares
    /*
            default: {
                View scrollView = (ScrollView) target;
                View focusedChild = (View) payload;
                if (hasFocus) {
                    // Posted rather than run now, so the scroll happens after the focus change
                    // finishes. Losing focus does not scroll.
                    scrollView.post(new IndexedRunnable(27, focusedChild, scrollView));
                }
                return;
            }
    */
    // --- moved from FocusChangeDispatcher: type 0 reads ChannelRowAdapter.onChannelFocused as a CategoriesCallback, which it is not
    /*
            case 0:
                // Type 0 reports the channel only when its row gains focus; a null callback is
                // skipped.
                if (hasFocus) {
                    CategoriesCallback categoriesCallback = ((ChannelRowAdapter) target).onChannelFocused;
                    if (categoriesCallback != null) {
                        categoriesCallback.invoke((Channel) payload);
                        return;
                    }
                    return;
                }
                return;
    */
}
