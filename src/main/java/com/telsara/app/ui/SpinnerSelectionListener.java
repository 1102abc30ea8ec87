package com.telsara.app.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.preference.DropDownPreference;

/**
 * One listener for two targets chosen by type: 0 expects a VodPlayerActivity, any other type a
 * DropDownPreference. A mismatched target fails with ClassCastException.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int type;

    public final Object activity;

    public SpinnerSelectionListener(int type, Object target) {
        this.type = type;
        activity = target;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (this.type) {
            case 0:
                // Reselecting the current season does nothing, so episode navigation is rebuilt
                // only on a real change.
                if (position != ((VodPlayerActivity) activity).getLastSeasonIndex()) {
                    ((VodPlayerActivity) activity).setLastSeasonIndex(position);
                    ((VodPlayerActivity) activity).refreshChannelList();
                }
                return;
            default:
                // Negative positions are ignored so the entry values are never indexed with one.
                if (position >= 0) {
                    DropDownPreference dropDownPreference = (DropDownPreference) activity;
                    String charSequence = dropDownPreference.getEntryValues()[position].toString();
                    // A value equal to the current one changes nothing; setValue stores a new one
                    // and notifies only when it actually changed.
                    if (!charSequence.equals(dropDownPreference.getValue())) {
                        dropDownPreference.setValue(charSequence);
                    }
                }
                return;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
