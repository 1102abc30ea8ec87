/*
 * Runs as the callback after a rewarded ad attempt and returns Unit, so it can serve as a Kotlin
 * no-argument function. Code 0 grants an ad-free period through the analytics helper, shows a
 * toast and finishes the activity. Any other code only shows the msg_no_ad_available message.
 */
package com.telsara.app.ui;

import android.widget.Toast;

import com.telsara.app.R;
import com.telsara.app.util.AnalyticsHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RewardAdsAction implements Function0 {
    public final int action;
    public final RewardAdsActivity activity;

    public RewardAdsAction(RewardAdsActivity rewardAdsActivity, int action) {
        this.action = action;
        this.activity = rewardAdsActivity;
    }

    @Override
    public final Object invoke() {
        int action = this.action;
        Unit unit = Unit.INSTANCE;
        RewardAdsActivity rewardAdsActivity = this.activity;
        switch (action) {
            case 0:
                AnalyticsHelper.INSTANCE.grantAdFreePeriod(rewardAdsActivity);
                // A duration of 1 is Toast.LENGTH_LONG.
                Toast.makeText(rewardAdsActivity, rewardAdsActivity.getString(R.string.msg_reward_unlocked), 1).show();
                rewardAdsActivity.finish();
                return unit;
            default:
                Toast.makeText(rewardAdsActivity, rewardAdsActivity.getString(R.string.msg_no_ad_available), 1).show();
                return unit;
        }
    }
}
