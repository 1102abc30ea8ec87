package com.telsara.app.ui

import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GravityCompat
import com.telsara.app.util.FormFactor
import kotlin.math.abs

/**
 * Swipe gestures on VodPlayerActivity's player surface, created in onCreate and fed by
 * PlayerTouchListener (kind 2). A vertical swipe changes the volume on the right half of the
 * screen and the brightness on the left half (the volume anywhere on a TV). The activity's
 * gesture fields record the start X, the gesture kind (1 brightness, 2 volume) and the level when
 * the swipe began. Moves within 50 px of the start are not consumed, so a tap still reaches the
 * PlayerView; nothing happens while the drawer is open.
 */
class GestureController(private val activity: VodPlayerActivity) {
    private var startY = 0f

    fun onTouch(view: View?, event: MotionEvent): Boolean {
        val metrics = activity.resources.displayMetrics
        val screenHeight = metrics.heightPixels.toFloat()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (activity.drawerLayout.isDrawerOpen(GravityCompat.START)) return false
                activity.gestureStartX = event.x
                startY = event.y
                activity.gestureActive = false
                val isTv = FormFactor.of(activity) == FormFactor.TV
                activity.gestureType = if (event.x > metrics.widthPixels / 2 || isTv) 2 else 1
                activity.gestureStartValue = if (activity.gestureType == 2) {
                    activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                } else {
                    // An unset window brightness (negative) starts from the middle.
                    val brightness = activity.window.attributes.screenBrightness
                    if (brightness < 0.0f) 0.5f else brightness
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                if (activity.gestureType == 0 || activity.drawerLayout.isDrawerOpen(GravityCompat.START)) return false
                val deltaY = startY - event.y
                if (abs(deltaY) <= 50.0f) return false
                activity.gestureActive = true
                // The swipe's share of the screen height, scaled by 1.5, is added to the start
                // level: a third of the screen upwards raises it by half the range.
                val fraction = deltaY / screenHeight
                if (activity.gestureType == 2) {
                    activity.controlsPanelView?.visibility = View.VISIBLE
                    val maxVolume = activity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val volume = (activity.gestureStartValue.toInt() + (fraction * maxVolume * 1.5).toInt()).coerceIn(0, maxVolume)
                    activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                    if (maxVolume > 0) activity.bufferingBar.progress = volume * 100 / maxVolume
                } else {
                    activity.brightnessSlider?.visibility = View.VISIBLE
                    // Kept between 0.01 and 1.0 so the window never goes fully dark.
                    val brightness = (activity.gestureStartValue + fraction * 1.5f).coerceIn(0.01f, 1.0f)
                    val attributes = activity.window.attributes
                    attributes.screenBrightness = brightness
                    activity.window.attributes = attributes
                    activity.brightnessProgress?.progress = (brightness * 100).toInt()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                activity.controlsPanelView?.visibility = View.GONE
                activity.brightnessSlider?.visibility = View.GONE
                activity.gestureActive = false
                activity.gestureType = 0
                return false
            }
            else -> return false
        }
    }
}
