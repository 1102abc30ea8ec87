/*
 * Runs MainActivity's startup sequence. When online, it checks the update gate, starts the update
 * check on the main thread and loads the movies page on IO. It then configures the activity on the
 * main thread unless the gate blocked.
 */
package app.listeners2

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.channels.AppUpdater
import app.channels.UpdateGate
import app.tasks.MainStartupTask
import com.telsara.app.MainActivity
import com.telsara.app.ui.MoviesPageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainResumeCoroutine(
    private val activity: MainActivity,
    private val savedState: Bundle?
) {
    suspend fun run() {
        // In offline mode, or when the gate check throws, isBlocked is false, so configuration
        // still runs.
        val isBlocked = if (!activity.offlineMode) {
            try {
                UpdateGate.enforceUpdateGate(activity, AppUpdater.OFFICIAL_DOWNLOAD_URL)
            } catch (_: Exception) { false }
        } else false
        if (!activity.offlineMode) {
            withContext(Dispatchers.Main) { MainStartupCoroutine(activity, 1).run(this) }
            // This load is launched and not awaited, so it runs alongside the configuration below.
            activity.lifecycleScope.launch(Dispatchers.IO) { MoviesPageLoader(activity, 9).invoke(this) }
        }
        if (!isBlocked) {
            withContext(Dispatchers.Main) { MainStartupTask().configureMainActivity(activity, savedState) }
        }
    }
}
