/*
 * Handles clicks on the reward screen. Code 0 asks the analytics helper to show a rewarded ad,
 * passing RewardAdsAction instances with codes 0 and 1 as its two callbacks. Any other code closes
 * the activity.
 */
package com.telsara.app.ui;

import android.view.View;

import com.telsara.app.util.AnalyticsHelper;

public final class RewardAdsClickListener implements View.OnClickListener {
    public final int action;
    public final RewardAdsActivity activity;

    public RewardAdsClickListener(RewardAdsActivity rewardAdsActivity, int action) {
        this.action = action;
        this.activity = rewardAdsActivity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        RewardAdsActivity rewardAdsActivity = this.activity;
        switch (action) {
            case 0:
                // Which of the two callbacks runs, and when, is decided inside showRewarded.
                AnalyticsHelper.INSTANCE.showRewarded(rewardAdsActivity, new RewardAdsAction(rewardAdsActivity, 0), new RewardAdsAction(rewardAdsActivity, 1));
                return;
            default:
                rewardAdsActivity.finish();
                return;
        }
    }
}
