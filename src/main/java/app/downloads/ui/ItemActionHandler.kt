/*
 * Callback that opens a downloaded item. It reads the item's contentId and favorite DAO on the
 * calling thread, then runs openDownloadedItem in the activity's lifecycleScope on the IO
 * dispatcher. That work is cancelled if the activity is destroyed.
 */
package app.downloads.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.data.download.DownloadedItem
import com.telsara.app.data.local.db.AppDatabase
import com.telsara.app.ui.openDownloadedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ItemActionHandler(
    val activity: AppCompatActivity,
    val action: Int,
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        // Action 0 and every other value run the same steps.
        when (action) {
            0 -> {
                // Any value that is not a DownloadedItem throws ClassCastException here, before
                // anything is launched.
                val item: DownloadedItem = value as DownloadedItem
                val contentId = item.contentId
                val database = AppDatabase.getDatabase(activity)
                val favoriteDao = database.getFavoriteDao()
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    openDownloadedItem(
                        activity,
                        contentId,
                        item,
                        favoriteDao,
                    )
                }
            }
            else -> {
                val item = value as DownloadedItem
                val contentId = item.contentId
                val database = AppDatabase.getDatabase(activity)
                val favoriteDao = database.getFavoriteDao()
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    openDownloadedItem(
                        activity,
                        contentId,
                        item,
                        favoriteDao,
                    )
                }
            }
        }
    }
}
