/*
 * Moves focus and fills in the drawer header when a drawer opens or closes, for one of two
 * activities picked by kind. Kind 0 casts the activity to VodPlayerActivity and handles only the
 * drawer_content drawer, posting VodPlayerActionRunnable with 3 on open and 4 on close. Any other
 * kind casts to MainActivity and handles the navigation and downloads drawers. A kind that doesn't
 * match the activity fails the cast with ClassCastException. Sliding and state changes are
 * ignored.
 */
package com.telsara.app.ui

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.MainActivity
import com.telsara.app.R

internal class NavigationDrawerListener(
    private val activity: AppCompatActivity,
    private val kind: Int
) : DrawerLayout.DrawerListener {
    override fun onDrawerStateChanged(state: Int) {
        // No kind reacts to state changes
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // No kind reacts to sliding
    }

    override fun onDrawerOpened(drawerView: View) {
        when (kind) {
            0 -> {
                val act = activity as VodPlayerActivity
                if (drawerView.id == R.id.drawer_content) {
                    // Focus order on open is the channel list action when the list has items, else
                    // the visible category title, else the channel list itself. A null adapter
                    // counts as zero items.
                    if (act.channelListView.adapter?.itemCount ?: 0 > 0) {
                        act.channelListView.post(VodPlayerActionRunnable(act, 3))
                    } else if (act.categoryTitleView?.visibility == View.VISIBLE) {
                        act.categoryTitleView?.requestFocus()
                    } else {
                        act.channelListView.requestFocus()
                    }
                }
            }
            else -> {
                val act = activity as MainActivity
                if (drawerView.id == R.id.navigation_view) {
                    try {
                        val versionTextView = act.navigationView.getHeaderView(0)?.findViewById<TextView>(R.id.version_text)

                        // A failure to read the package info leaves version null, so the header
                        // shows "Version not found" and the outer block carries on.
                        val version = try {
                            val pm = act.packageManager
                            val packageInfo = pm.getPackageInfo(act.packageName, 0)
                            packageInfo.versionName
                        } catch (e: Exception) {
                            null
                        }
                        if (version != null) {
                            versionTextView?.text = "Version $version"
                        } else {
                            versionTextView?.text = "Version not found"
                        }
                        versionTextView?.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        // Errors from the header lookup or text update are only logged, so the
                        // focus step below still runs.
                        Log.e("MainActivity", "Failed to set version text", e)
                    }

                    // The navigation view's first child is taken as its menu list; if it isn't a
                    // RecyclerView, no focus is requested.
                    val recyclerView = act.navigationView.getChildAt(0) as? RecyclerView
                    recyclerView?.post { recyclerView.requestFocus() }

                } else if (drawerView.id == R.id.downloads_drawer) {
                    val rv = drawerView.findViewById<View>(R.id.rv_drawer_downloads)
                    drawerView.findViewById<View>(R.id.tv_drawer_empty)
                    val btnClose = drawerView.findViewById<View>(R.id.btn_close_downloads_drawer)
                    // This is posted so it runs once the drawer's views have been laid out.
                    // Focus goes to the downloads list while it shows rows, else to the close
                    // button.
                    drawerView.post {
                        if (rv is RecyclerView && rv.visibility == View.VISIBLE && rv.childCount > 0) rv.requestFocus()
                        else btnClose?.requestFocus()
                    }
                }
            }
        }
    }

    override fun onDrawerClosed(drawerView: View) {
        when (kind) {
            0 -> {
                val act = activity as VodPlayerActivity
                if (drawerView.id == R.id.drawer_content) {
                    act.playerView.post(VodPlayerActionRunnable(act, 4))
                }
            }
            else -> {
                val act = activity as MainActivity
                // Outside TV mode, closing a drawer leaves focus where it is; in TV mode, focus
                // returns to the toolbar menu button.
                if (act.isTvMode) {
                    act.btnToolbarMenu.requestFocus()
                }
            }
        }
    }
}
