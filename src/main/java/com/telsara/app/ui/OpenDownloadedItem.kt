package com.telsara.app.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.data.download.DownloadDao
import app.data.download.DownloadedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The downloads queue dialog's row action (ItemActionHandler), run on IO: the stored row is read
 * again by content id, and when it still exists the VOD player opens it offline from its local
 * files, with the same extras as the Downloads screen and the drawer.
 */
suspend fun openDownloadedItem(
    activity: AppCompatActivity,
    contentId: String,
    @Suppress("UNUSED_PARAMETER") item: DownloadedItem,
    dao: DownloadDao,
) {
    // A row deleted since it was bound has nothing left to open.
    val stored = dao.getByContentId(contentId) ?: return
    withContext(Dispatchers.Main) {
        activity.startActivity(
            Intent(activity, VodPlayerActivity::class.java)
                .putExtra("extra_offline", true)
                .putExtra("extra_content_id", stored.contentId)
        )
    }
}
