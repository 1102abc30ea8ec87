/*
 * Shows a cancelable side panel listing downloads that are not yet completed. The dialog window is
 * made full-height, pinned to the end edge and sized by device type. The list adapter gets
 * callbacks for opening items and for item actions. A coroutine in the activity's lifecycleScope
 * collects the DAO's observeItems flow into a DownloadsFlowCollector in list mode until the dialog
 * is dismissed.
 */
package app.downloads.ui

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.download.DownloadActionFunction
import app.data.download.DownloadQueryFunction
import com.telsara.app.R
import com.telsara.app.data.local.db.AppDatabase
import kotlinx.coroutines.launch

object DownloadsQueueDialog {
    fun show(activity: AppCompatActivity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_downloads_queue)

        val window = dialog.window
        // Without a window, the dialog keeps its default size and position.
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val metrics = activity.resources.displayMetrics
            val params = window.attributes
            
            // Any failure while looking up the UI mode counts as not TV, which falls back to the
            // tablet or phone width.
            val isTv = try {
                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            } catch (e: Exception) {
                false
            }
            
            if (isTv) {
                // Width is a share of the screen width in pixels, e.g. a 1920 px TV gives 864 px
                // and a 1080 px phone gives 918 px.
                params.width = (metrics.widthPixels * 0.45f).toInt()
            } else if (activity.resources.configuration.smallestScreenWidthDp >= 600) {
                // Tablet
                params.width = (metrics.widthPixels * 0.55f).toInt()
            } else {
                // Mobile
                params.width = (metrics.widthPixels * 0.85f).toInt()
            }
            
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = params
            // END follows layout direction, so the panel opens on the left in right-to-left
            // locales.
            window.setGravity(Gravity.END)
            window.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
        }

        // rv_queue_downloads must exist in the layout: unlike the close button, it is used without
        // a null check.
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.rv_queue_downloads)
        val emptyView = dialog.findViewById<View>(R.id.layout_queue_empty)
        val closeButton = dialog.findViewById<View>(R.id.btn_close_queue)

        closeButton?.setOnClickListener { dialog.dismiss() }

        val dao = AppDatabase.getDatabase(activity).getFavoriteDao()
        val adapter = DownloadListAdapter(
            { DownloadQueryFunction(21)(it) },
            ItemActionHandler(activity, 0),
            ItemActionHandler(activity, 1),
            { DownloadActionFunction(10, activity, dao)(it) }
        )

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        val observerJob = activity.lifecycleScope.launch {
            dao.observeItems().collect(DownloadsFlowCollector(
                emptyView,
                recyclerView,
                adapter,
                0
            ))
        }

        // Cancelling on dismiss stops the collection; otherwise it would run until the activity's
        // lifecycle ends.
        dialog.setOnDismissListener { observerJob.cancel() }
        dialog.show()
    }
}
