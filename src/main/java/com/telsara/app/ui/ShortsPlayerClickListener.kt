/*
 * Routes every click on the shorts player screen to ShortsPlayerActivity, using a kind code fixed
 * at construction. The codes cover leaving the screen, paging the ViewPager between episodes,
 * changing the current page's resize mode and sharing. Others open the episode, download-queue and
 * settings panels or write subtitle style choices. Each subtitle kind stores one value in
 * telsara_prefs and then calls applySubtitleStyle and refocuses the clicked view. Any code other
 * than 0 to 25 toggles the player overlay.
 */
package com.telsara.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Toast
import androidx.media3.ui.AspectRatioFrameLayout
import app.channels.ConfigManager
import app.data.download.DownloadActionFunction
import app.downloads.ui.DownloadsQueueDialog
import com.telsara.app.util.AnalyticsHelper

class ShortsPlayerClickListener(
    val activity: ShortsPlayerActivity,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
        0 -> {
            with(activity) {
                // Kind 0 behaves like the system back press.
                onBackPressed()
            }
        }
        1 -> {
            with(activity) {
                // When currentPageHolder returns null the click has no effect.
                val holder = currentPageHolder()
                if (holder != null) {
                    val pv = holder.playerView
                    // This is a two-state toggle: zoom goes to fit, and any other mode, fill
                    // included, goes to zoom.
                    if (pv.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
                        pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        Toast.makeText(this, "Fit to Screen", Toast.LENGTH_SHORT).show()
                    } else {
                        pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        Toast.makeText(this, "TikTok Fullscreen Mode (Zoom)", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        2 -> {
            with(activity) {
                // On the first episode the click is ignored, because paging does not wrap around.
                if (currentIndex > 0) {
                    viewPager.setCurrentItem(currentIndex - 1)
                }
            }
        }
        3 -> {
            with(activity) {
                // The upper bound is episodes.size - 1, so nothing happens on the last episode, or
                // when the list is empty and the bound is -1.
                if (currentIndex < episodes.size - 1) {
                    viewPager.setCurrentItem(currentIndex + 1)
                }
            }
        }
        4 -> {
            with(activity) {
                val holder = currentPageHolder()
                if (holder != null) {
                    val pv = holder.playerView
                    // This is a three-way cycle of fit, then fill, then zoom, then back to fit.
                    // Fill and any other mode land in the else branch and go to zoom.
                    when (pv.resizeMode) {
                        AspectRatioFrameLayout.RESIZE_MODE_FIT -> {
                            pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                            Toast.makeText(this, "Stretch", Toast.LENGTH_SHORT).show()
                        }
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> {
                            pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            Toast.makeText(this, "Fit to Screen", Toast.LENGTH_SHORT).show()
                        }
                        else -> {
                            pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            Toast.makeText(this, "Immersive TikTok Style (Zoom)", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        5 -> {
            with(activity) {
                handleActionButton()
            }
        }
        6 -> {
            with(activity) {
                // Opens the download queue dialog over this activity.
                DownloadsQueueDialog.show(this)
            }
        }
        7 -> {
            with(activity) {
                currentPageHolder()
                // getOrNull keeps an out-of-range index from throwing. Without an episode there is
                // no season, and the episode number falls back to currentIndex + 1.
                val episode = episodes.getOrNull(currentIndex)
                val season = episode?.season
                val epNum = episode?.episode ?: (currentIndex + 1)
                
                // With a season the title looks like "Name - S2 E5". Without one it uses the
                // position, so index 3 gives "Part 4" even if the episode has its own number. A
                // null seriesTitle is replaced by a fixed app name.
                val videoTitle = if (season != null) {
                    "${seriesTitle ?: "StreamApp Shorts"} - S${season} E${epNum}"
                } else {
                    "${seriesTitle ?: "StreamApp Shorts"} - Part ${currentIndex + 1}"
                }

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, videoTitle)
                    // An empty configured website URL is replaced by a fixed address before it
                    // goes into the share text.
                    val webUrl = ConfigManager.websiteUrl.ifEmpty { "https://streamapp.example" }
                    putExtra(Intent.EXTRA_TEXT, "Check out this short form video: $videoTitle\n\nWatch it on StreamApp! Download the app at: $webUrl")
                }
                // createChooser makes the user pick a target app each time rather than using a
                // saved default.
                startActivity(Intent.createChooser(shareIntent, "Share Episode"))
            }
        }
        8 -> {
            with(activity) {
                // The follow-up action is built as a ShortsPlayerActionFunction with code 1 and
                // handed to showInterstitial rather than called here.
                AnalyticsHelper.showInterstitial(this, ShortsPlayerActionFunction(activity, 1))
            }
        }
        9 -> {
            with(activity) {
                val sheet = ShortsEpisodesBottomSheet()
                // The sheet is filled before show, so it opens with the current episode list, the
                // current index as selectedIndex, and the series title.
                sheet.episodes = episodes
                sheet.selectedIndex = currentIndex
                sheet.title = seriesTitle
                // One DownloadActionFunction with code 6 is created here, holding the sheet and
                // this activity. The sheet's listener calls its invoke for every selection.
                sheet.selectionListener = DownloadActionFunction(6, sheet, this)::invoke
                sheet.show(supportFragmentManager, "shorts_episodes")
            }
        }
        10 -> {
            with(activity) {
                // Kinds 10 to 12 open the settings panel on the quality, subtitle or source tab.
                openSettings(PanelTab.QUALITY)
            }
        }
        11 -> {
            with(activity) {
                openSettings(PanelTab.SUBTITLE)
            }
        }
        12 -> {
            with(activity) {
                openSettings(PanelTab.SOURCE)
            }
        }
        13 -> {
            with(activity) {
                // Kinds 13 to 17 and 25 store a text colour as an ARGB int under vod_sub_color,
                // and each choice overwrites the last. apply() updates the in-memory preferences
                // at once and writes to disk later, so any read of this key in applySubtitleStyle
                // already sees the new value.
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vod_sub_color", Color.YELLOW)
                    .apply()
                applySubtitleStyle()
                // After restyling, focus goes back to the clicked option.
                view.requestFocus()
            }
        }
        14 -> {
            with(activity) {
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vod_sub_color", Color.CYAN)
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        15 -> {
            with(activity) {
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vod_sub_color", Color.GREEN)
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        16 -> {
            with(activity) {
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vod_sub_color", Color.RED)
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        17 -> {
            with(activity) {
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vod_sub_color", Color.BLUE)
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        18 -> {
            with(activity) {
                // Kinds 18 to 20 store the numbers 0, 1 or 2 under vod_sub_edge_type, and each
                // click replaces the previous number.
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vod_sub_edge_type", 0)
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        19 -> {
            with(activity) {
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vod_sub_edge_type", 1)
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        20 -> {
            with(activity) {
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vod_sub_edge_type", 2)
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        21 -> {
            with(activity) {
                // Kinds 21 to 24 store a font family name under vod_sub_font_family: default,
                // sans-serif, serif or monospace.
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("vod_sub_font_family", "default")
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        22 -> {
            with(activity) {
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("vod_sub_font_family", "sans-serif")
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        23 -> {
            with(activity) {
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("vod_sub_font_family", "serif")
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        24 -> {
            with(activity) {
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("vod_sub_font_family", "monospace")
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        25 -> {
            with(activity) {
                // White shares the vod_sub_color key with kinds 13 to 17, so picking it replaces
                // any earlier colour.
                applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("vod_sub_color", Color.WHITE)
                    .apply()
                applySubtitleStyle()
                view.requestFocus()
            }
        }
        else -> {
            with(activity) {
                // The choice follows isOverlayVisible, and hiding passes false to hideOverlay.
                if (isOverlayVisible) {
                    hideOverlay(false)
                } else {
                    showOverlay()
                }
            }
        }
    }
}
}
