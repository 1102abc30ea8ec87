package com.telsara.app.ui;

import android.view.View;
import android.widget.ScrollView;

import com.telsara.app.model.Channel;

import tasks.IndexedRunnable;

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
            case 1:
                // Type 1 stores the payload view's id on focus gain, not the id of the view passed
                // in.
                if (hasFocus) {
                    ((VodPlayerActivity) target).lastFocusedViewId = ((View) payload).getId();
                }
                return;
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
        }
    }
}
