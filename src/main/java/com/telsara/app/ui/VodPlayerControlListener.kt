/*
 * Routes a click on a player control to one action on the owning VodPlayerActivity, chosen by the
 * integer code the listener was built with. Playback, episode, drawer, picture-in-picture, resize
 * and dialog codes call straight into the activity or its player. The subtitle codes write one key
 * to the telsara_prefs preferences and then call applySubtitleStyle. The listener keeps no state
 * beyond the activity and the code, so a different action needs a different instance.
 */
package com.telsara.app.ui

import android.app.PictureInPictureParams
import android.os.Build
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import com.telsara.app.util.AnalyticsHelper
import app.downloads.ui.DownloadsQueueDialog

/**
 * The action code is fixed at construction and read on every click; any code without its own
 * branch falls through to the serif font branch at the end.
 */
class VodPlayerControlListener(
    val activity: VodPlayerActivity,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = this.activity
        when (action) {
            // Hides the auto-next overlay first, then starts the next episode; code 5 starts the
            // next episode without touching the overlay.
            0 -> {
                activity.hideAutoNextOverlay()
                activity.playNextEpisode()
            }
            1 -> {
                activity.hideAutoNextOverlay()
            }
            // Closes the start-edge drawer that code 14 opens.
            2 -> {
                activity.drawerLayout.closeDrawer(Gravity.START)
            }
            3 -> {
                // The download options sheet (VodPlayerDeferredAction 1) opens once the
                // interstitial is done.
                AnalyticsHelper.showInterstitial(activity) { VodPlayerDeferredAction(activity, 1).invoke() }
            }
            4 -> {
                activity.playPreviousEpisode()
            }
            5 -> {
                activity.playNextEpisode()
            }
            6 -> {
                // Enter PiP mode
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        val builder = PictureInPictureParams.Builder()
                            .setAspectRatio(Rational(16, 9))

                        activity.enterPictureInPictureMode(builder.build())
                    } catch (e: Exception) {
                        Toast.makeText(activity, "Error entering PiP: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(activity, "PiP not supported on this device", Toast.LENGTH_SHORT).show()
                }
            }
            7 -> {
                // Toggle Aspect Ratio
                val currentResizeMode = activity.playerView.resizeMode
                // Cycles FIT to FILL to ZOOM to FIXED_WIDTH and back to FIT, and any other mode
                // goes to FIT; for example a player in ZOOM switches to FIXED_WIDTH and the toast
                // reads "Fixed Width".
                val newResizeMode = when (currentResizeMode) {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                    AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                activity.playerView.resizeMode = newResizeMode

                // Keep the chosen mode in the intent
                activity.intent.putExtra("resize_mode", newResizeMode)

                val resizeModeName = when (newResizeMode) {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT -> "Fit Screen"
                    AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Fill Screen"
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Zoom"
                    AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> "Fixed Width"
                    else -> "Fit"
                }
                Toast.makeText(activity, "Aspect Ratio: $resizeModeName", Toast.LENGTH_SHORT).show()
            }
            8 -> {
                activity.finish()
            }
            9 -> {
                DownloadsQueueDialog.show(activity)
            }
            // Codes 10 and 12 both resume and codes 11 and 13 both pause; when exoPlayer is null
            // the safe call makes the click do nothing.
            10, 12 -> {
                activity.exoPlayer?.play()
            }
            11, 13 -> {
                activity.exoPlayer?.pause()
            }
            14 -> {
                // The drawer opens only for series; for a movie the click does nothing.
                if (activity.isSeries) {
                    activity.drawerLayout.openDrawer(Gravity.START)
                }
            }
            15 -> {
                // Codes 15 to 17 open the same dialog, each on a different PanelTab: quality,
                // subtitle or source.
                activity.showQualityDialog(PanelTab.QUALITY)
            }
            16 -> {
                activity.showQualityDialog(PanelTab.SUBTITLE)
            }
            17 -> {
                activity.showQualityDialog(PanelTab.SOURCE)
            }
            18 -> {
                // Codes 18 to 22 store a colour int under vod_sub_color. apply() updates the
                // in-memory preferences at once and writes to disk in the background, so a read
                // made right after already sees the new value. Focus then goes back to the pressed
                // view.
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putInt("vod_sub_color", android.graphics.Color.YELLOW).apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            19 -> {
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putInt("vod_sub_color", android.graphics.Color.CYAN).apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            20 -> {
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putInt("vod_sub_color", android.graphics.Color.GREEN).apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            21 -> {
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putInt("vod_sub_color", android.graphics.Color.RED).apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            22 -> {
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putInt("vod_sub_color", android.graphics.Color.BLUE).apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            23 -> {
                // Codes 23 to 25 store a CaptionStyleCompat edge type (none, outline, drop shadow)
                // under vod_sub_edge_type, then reapply the style and refocus as the colour codes
                // do.
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putInt("vod_sub_edge_type", CaptionStyleCompat.EDGE_TYPE_NONE).apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            24 -> {
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putInt("vod_sub_edge_type", CaptionStyleCompat.EDGE_TYPE_OUTLINE).apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            25 -> {
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putInt("vod_sub_edge_type", CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW).apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            26 -> {
                // Codes 26 and 27 store the font family as a string under vod_sub_font_family,
                // unlike the int keys above.
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putString("vod_sub_font_family", "default").apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            27 -> {
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putString("vod_sub_font_family", "sans-serif").apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
            else -> {
                // Any code not matched above, such as 28 or a negative value, stores serif as the
                // font family.
                activity.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE).edit().putString("vod_sub_font_family", "serif").apply()
                activity.applySubtitleStyle()
                v.requestFocus()
            }
        }
    }
}
