package com.telsara.app.ui;

import android.text.TextUtils;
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
                if (position != ((VodPlayerActivity) activity).selectedSeasonIndex) {
                    ((VodPlayerActivity) activity).selectedSeasonIndex = position;
                    ((VodPlayerActivity) activity).updateEpisodeNavigation();
                }
                return;
            default:
                // Negative positions are ignored so C is never indexed with one.
                if (position >= 0) {
                    DropDownPreference dropDownPreference = (DropDownPreference) activity;
                    String charSequence = dropDownPreference.C[position].toString();
                    // Text equal to D leaves D and F unchanged and skips f().
                    if (!charSequence.equals(dropDownPreference.D)) {
                        boolean unchanged = TextUtils.equals(dropDownPreference.D, charSequence);
                        if (!unchanged || !dropDownPreference.F) {
                            dropDownPreference.D = charSequence;
                            dropDownPreference.F = true;
                            // f() runs only when the stored text actually changed.
                            if (!unchanged) {
                                dropDownPreference.f();
                            }
                        }
                    }
                }
                return;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
