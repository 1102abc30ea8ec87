package com.telsara.app.ui;

import android.view.View;
import android.widget.ScrollView;

import com.telsara.app.model.Channel;


/**
 * One focus listener for three targets picked by type; target and payload must be the types that
 * branch casts to.
 */
public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final int type;

    public final Object target;

    public final Object payload;

    public FocusChangeDispatcher(int type, Object targetObject, Object payloadObject) {
        this.type = type;
        target = targetObject;
        payload = payloadObject;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.type) {
            // Moved aside to FocusChangeDispatcherLibraryParts.java (out of the build): type 0 reads ChannelRowAdapter.onChannelFocused as a CategoriesCallback, which it is not
            case 1:
                // Type 1 stores the payload view's id on focus gain, not the id of the view passed
                // in.
                if (hasFocus) {
                    ((VodPlayerActivity) target).lastFocusedViewId = ((View) payload).getId();
                }
                return;
            // Moved aside to FocusChangeDispatcherLibraryParts.java (out of the build): the scroll kind posts tasks.IndexedRunnable, which no file declares
        }
    }
}
