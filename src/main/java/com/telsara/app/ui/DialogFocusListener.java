/*
 * Dialog show listener that moves focus to one of four captured views, chosen by the ordinal of a
 * PanelTab captured with them. Both branches on type use the same mapping: ordinal 0 to the third
 * view, 1 to the second, 2 to the first and 3 to the fourth. They differ only for an ordinal above
 * 3, where type 0 does nothing and every other type throws.
 */
package com.telsara.app.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * Sets initial focus when a dialog shows: the tab's ordinal picks one of the four views. Type 0
 * expects a PanelTab, other types a PanelTab.
 */
public final class DialogFocusListener implements DialogInterface.OnShowListener {
    /**
     * Changes behavior only for an ordinal outside 0..3; the view mapping is the same for every
     * value.
     */
    public final int type;

    /**
     * Cast to PanelTab in onShow, so any other enum here fails with a ClassCastException when the
     * dialog shows.
     */
    public final Enum state;

    public final View firstView;

    public final View secondView;

    public final View thirdView;

    public final View fourthView;

    public DialogFocusListener(Enum tab, View view, View view2, View view3, View view4, int type) {
        this.type = type;
        state = tab;
        firstView = view;
        secondView = view2;
        thirdView = view3;
        fourthView = view4;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        View view;
        switch (this.type) {
            case 0:
                switch (((PanelTab) state).ordinal()) {
                    // Example: a tab with ordinal 2 selects firstView, not thirdView, so slots do
                    // not follow constructor order.
                    case 0:
                        view = thirdView;
                        break;
                    case 1:
                        view = secondView;
                        break;
                    case 2:
                        view = firstView;
                        break;
                    case 3:
                        view = fourthView;
                        break;
                    default:
                        view = null;
                        break;
                }
                // A null view in the chosen slot leaves focus wherever the dialog puts it by
                // default.
                if (view != null) {
                    view.requestFocus();
                    return;
                }
                return;
            default:
                switch (((PanelTab) state).ordinal()) {
                    case 0:
                        view = thirdView;
                        break;
                    case 1:
                        view = secondView;
                        break;
                    case 2:
                        view = firstView;
                        break;
                    case 3:
                        view = fourthView;
                        break;
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                }
                if (view != null) {
                    view.requestFocus();
                    return;
                }
                return;
        }
    }
}
