/*
 * Carries out one of six startup jobs for MainActivity, chosen by mode. The jobs are: clear
 * Glide's disk cache, check for updates, run an empty channel search, start analytics, queue two
 * background workers, or act on the app status from ConfigManager. The modes share no state. The
 * caller picks the thread, except that mode 0 must run off the main thread.
 */
package app.listeners2

import android.os.Looper
import app.channels.AppUpdater
import app.channels.ConfigManager
import app.channels.UpdateCheckCallback
import app.channels.UpdateGate
import app.live.SchedulerHolder
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.telsara.app.MainActivity
import com.telsara.app.api.UpdateApiService
import com.telsara.app.ui.SwitchedBinaryFunction
import com.telsara.app.util.AnalyticsHelper
import com.telsara.app.util.EventCheckWorker
import com.telsara.app.worker.MatchNotificationWorker
import kotlinx.coroutines.CoroutineScope

class MainStartupCoroutine(
    private val activity: MainActivity,
    private val mode: Int
) {
    suspend fun run(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                val glide = Glide.get(activity)
                // The looper check throws on the main thread before any clearing starts, so mode 0
                // has to be run from a background dispatcher such as IO.
                if (Looper.myLooper() == Looper.getMainLooper()) throw IllegalArgumentException("You must call this method on a background thread")
                glide.clearDiskCache()
            }
            1 -> {
                val updater = AppUpdater(activity)
                val scheduler = SchedulerHolder.scheduler.value as UpdateApiService
                // The update request is sent either way; the gate result only sets the third flag
                // given to UpdateCheckCallback.
                if (UpdateGate.enforceUpdateGate(activity, AppUpdater.OFFICIAL_DOWNLOAD_URL)) {
                    scheduler.checkUpdate().enqueue(UpdateCheckCallback(updater, false, true))
                } else {
                    scheduler.checkUpdate().enqueue(UpdateCheckCallback(updater, false, false))
                }
            }
            2 -> {
                // The search uses an empty query, and its channels and error are passed straight
                // to SwitchedBinaryFunction in mode 1.
                activity.liveRepository.searchChannels("") { channels, error -> SwitchedBinaryFunction(1).invoke(channels, error) }
            }
            3 -> {
                AnalyticsHelper.initialize(activity)
            }
            4 -> {
                // Newly built requests are enqueued on every run of this mode.
                WorkManager.getInstance(activity).enqueue(OneTimeWorkRequest.Builder(EventCheckWorker::class.java).build())
                WorkManager.getInstance(activity).enqueue(OneTimeWorkRequest.Builder(MatchNotificationWorker::class.java).build())
            }
            else -> {
                // "BLOCK" shows the fake-app dialog and "WARNING" shows the warning dialog, both
                // with appMessage. Any other status, including null, shows neither.
                if (ConfigManager.appStatus == "BLOCK") {
                    AppUpdater.showFakeAppDialog(activity, ConfigManager.appMessage)
                } else if (ConfigManager.appStatus == "WARNING") {
                    AppUpdater.showWarningDialog(activity, ConfigManager.appMessage)
                }
                // The config reload and branding update run for every status, even after the block
                // dialog is shown.
                AnalyticsHelper.reloadConfig(activity)
                activity.updatePremiumBranding()
            }
        }
    }
}
