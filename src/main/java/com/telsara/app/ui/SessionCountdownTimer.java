package com.telsara.app.ui;

import android.os.CountDownTimer;

/** Counts minutes up to 120, one per tick, and shows the count on the owner's time label. */
public final class SessionCountdownTimer extends CountDownTimer {

    public int tickCount;
    public final MatchViewHolder owner;

    public SessionCountdownTimer(int startCount, MatchViewHolder owner) {
        // 0x36EE80 ms is one hour and a tick comes every 60000 ms, so a count starting at 70 hits
        // the 120 cap before the timer ends.
        super(0x36EE80L, 60000);
        this.owner = owner;
        this.tickCount = startCount;
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onTick(long rawTick) {
        if(this.tickCount < 120) {
            this.tickCount = this.tickCount + 1;
            this.owner.timeText.setText(this.tickCount + "\'");
        }
    }
}
