/*
 * Click listener that ignores every click, giving the view no action.
 */
package com.telsara.app.ui;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
    }
}
