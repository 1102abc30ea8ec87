/*
 * Runs two different countdowns through one CountDownTimer subclass, choosing behaviour by which
 * public constructor was used. The player constructor sets kind 0 and ticks every 100 ms to fill
 * the auto-next progress bar, then plays the next episode. The interstitial constructor sets kind
 * 1 and ticks every second to update the close label, then lets the ad be closed. Each tick and
 * finish casts the stored activity back to the type that matches kind.
 */
package com.telsara.app.ui

import android.app.Activity
import android.os.CountDownTimer
import android.view.View
import com.telsara.app.util.WebViewInterstitialActivity

class CountdownTimer : CountDownTimer {
    private val kind: Int
    private val activity: Activity

    constructor(activity: WebViewInterstitialActivity, millisInFuture: Long) : this(1, activity, millisInFuture, 1000L)

    constructor(activity: VodPlayerActivity, millisInFuture: Long) : this(0, activity, millisInFuture, 100L)

    private constructor(kind: Int, activity: Activity, millisInFuture: Long, countDownInterval: Long) : super(millisInFuture, countDownInterval) {
        this.kind = kind
        this.activity = activity
    }

    override fun onTick(millisUntilFinished: Long) {
        when (this.kind) {
            0 -> {
                val player = this.activity as VodPlayerActivity
                // Percent of the delay already elapsed: with a 5000 ms delay and 1250 ms left,
                // (5000 - 1250) / 5000 * 100 gives 75.
                val pct = ((player.hideControlsDelayMs - millisUntilFinished)
                        .toFloat() / player.hideControlsDelayMs * 100)
                    .toInt()
                player.autoNextProgress?.setProgress(pct)
            }

            else -> {
                (this.activity as WebViewInterstitialActivity).countdownLabel.setText("Close in ${(millisUntilFinished / 1000).toInt() + 1}s")
            }
        }
    }

    override fun onFinish() {
        when (this.kind) {
            0 -> {
                val player = this.activity as VodPlayerActivity
                player.layoutAutoNext.setVisibility(View.GONE)
                player.playNextEpisode()
            }

            else -> {
                val interstitial = this.activity as WebViewInterstitialActivity
                // The ad becomes closeable only here, as the label gives way to the close button
                // and focus moves to it.
                interstitial.isAdCloseable = true
                interstitial.countdownLabel.setVisibility(View.GONE)
                interstitial.closeBtn.setVisibility(View.VISIBLE)
                interstitial.closeBtn.requestFocus()
            }
        }
    }
}
