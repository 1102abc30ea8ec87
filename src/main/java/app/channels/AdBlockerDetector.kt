/*
 * Checks whether any package from the configured ad-blocker list is installed. On the first match
 * it posts a DispatchRunnable to the UI thread with that app's label and package name, and returns
 * true. It returns false without checking while the stored premium expiry lies in the future, when
 * protection is off, or when the list is empty.
 */
package app.channels

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.DispatchRunnable

object AdBlockerDetector {

    fun detectAdBlocker(activity: AppCompatActivity): Boolean {
        // A finishing or destroyed activity cannot host UI, so no lookup runs.
        if (activity.isFinishing || activity.isDestroyed) return false

        val sp = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Expiry is in epoch milliseconds; the default 0 is always in the past, so a missing value
        // never skips the check.
        val expiry = sp.getLong("server_premium_expiry", 0L)
        if (System.currentTimeMillis() < expiry) {
            return false
        }

        if (!ConfigManager.adblockerProtectionEnabled) return false

        val packages = ConfigManager.adblockerPackages
        if (packages.isEmpty()) return false

        val pm = activity.packageManager
        var blockerDetected: Pair<String, String>? = null // to store App Name and Package Name

        for (pkg in packages) {
            val trimmedPkg = pkg.trim()
            // Entries are trimmed so stray spaces in config still match; blank entries are
            // skipped.
            if (trimmedPkg.isEmpty()) continue
            
            try {
                val appInfo = pm.getApplicationInfo(trimmedPkg, 0)
                val appName = pm.getApplicationLabel(appInfo).toString()
                blockerDetected = Pair(appName, trimmedPkg)
                Log.w("AdBlockerDetector", "AdBlocker detected: $appName ($trimmedPkg)")
                // Stops at the first installed match, so list order decides which app is reported.
                break
            } catch (e: PackageManager.NameNotFoundException) {
                // Not found, check next
            } catch (e: Exception) {
                // Any failure other than a missing package is logged, and the loop moves on to the
                // next entry.
                Log.e("AdBlockerDetector", "Error checking package $trimmedPkg", e)
            }
        }

        if (blockerDetected != null) {
            val (appName, pkgName) = blockerDetected
            activity.runOnUiThread(DispatchRunnable(activity, appName, pkgName, 10))
            return true
        }

        return false
    }
}
