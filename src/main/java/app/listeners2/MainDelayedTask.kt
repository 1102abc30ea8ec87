/*
 * Runnable that does one of several deferred UI jobs on MainActivity, chosen by mode. It can show
 * the fake-app dialog, fill the drawer header's version label, move focus into the fragment
 * container, or hide the loading overlay. Modes 2 and 3 both move focus. Mode 2 skips the child
 * search when the container is missing, while mode 3 passes the container straight in.
 */
package app.listeners2

import android.view.View
import android.widget.TextView
import app.channels.AppUpdater
import com.telsara.app.MainActivity
import com.telsara.app.R

class MainDelayedTask(
    private val activity: MainActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                AppUpdater.showFakeAppDialog(activity)
            }
            1 -> {
                try {
                    val header = activity.navigationView.getHeaderView(0)
                    val tvVersion = header?.findViewById<TextView>(R.id.version_text)
                    // If the package lookup throws, version becomes null, and the label is cleared
                    // and hidden instead of showing "Version null".
                    val version = try {
                        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        pi.versionName
                    } catch (_: Exception) { null }
                    tvVersion?.text = if (version != null) "Version $version" else ""
                    tvVersion?.visibility = if (version != null) View.VISIBLE else View.GONE
                } catch (e: Exception) { }
            }
            2 -> {
                val container = activity.findViewById<View>(R.id.fragment_container)
                // When there is no container or no focusable child, focus falls back to the
                // toolbar menu button.
                val firstFocus = container?.let { MainActivity.findFocusableChild(0, it) }
                (firstFocus ?: activity.btnToolbarMenu).requestFocus()
            }
            3 -> {
                val container = activity.findViewById<View>(R.id.fragment_container)
                (MainActivity.findFocusableChild(0, container) ?: activity.btnToolbarMenu).requestFocus()
            }
            else -> {
                // Every mode above 3, and any negative mode, lands here; a missing overlay view is
                // ignored.
                val overlay = activity.findViewById<android.view.View>(R.id.main_loading_overlay)
                overlay?.visibility = android.view.View.GONE
            }
        }
    }
}
