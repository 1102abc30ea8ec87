package com.telsara.app.ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Touch listener of VodPlayerActivity's player surface (kind 2, the only kind it binds): hands
 * every touch to the activity's GestureController.
 */
class PlayerTouchListener(
    private val kind: Int,
    private val activity: VodPlayerActivity
) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean = activity.adapter.onTouch(v, event)
}
