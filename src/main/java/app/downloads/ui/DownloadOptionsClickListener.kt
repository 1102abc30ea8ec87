/*
 * Handles the download sheet's buttons: action 0 only dismisses the sheet, and any other value
 * validates the chosen quality and subtitles and then starts the download. Selected adapter rows
 * are mapped by id onto the sheet's parallel link and subtitle lists. A missing or unplayable
 * quality shows a snackbar and stops. When the wifi-only preference is on and the active network
 * is cellular, a dialog asks first and its confirm button carries the same arguments; otherwise
 * downloads are enqueued directly.
 */
package app.downloads.ui

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.telsara.app.R
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet

class DownloadOptionsClickListener(
    private val sheet: DownloadOptionsBottomSheet,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (action == 0) {
            sheet.dismiss()
            return
        }

        val selectedOption = sheet.qualityAdapter.findSelected()
        val selId = selectedOption?.id ?: -1
        // Quality ids index linkUrls directly, so no selection (-1) and an id past the end both
        // reject.
        if (selId < 0 || selId >= sheet.linkUrls.size) {
            val message = sheet.getString(R.string.download_no_quality)
            // Without a sheet view the message is dropped and nothing happens.
            val view = sheet.view ?: return
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
            return
        }

        val url = sheet.linkUrls[selId]
        if (!DownloadOptionsBottomSheet.isPlayableUrl(url)) {
            val message = sheet.getString(R.string.download_stream_not_supported)
            val view = sheet.view ?: return
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
            return
        }

        // A quality of 720 gives "720p"; an id with no matching quality gives "0p".
        val label = "${if (selId < sheet.linkQualities.size) sheet.linkQualities[selId] else 0}p"
        val videoHeaders = sheet.linkHeadersJson.getOrNull(selId) ?: "{}"

        val subOptions = sheet.subtitleAdapter.let { adapter ->
            if (adapter.multiSelect) {
                adapter.currentList.filter { adapter.selectedIds.contains(it.id) }
            } else {
                adapter.findSelected()?.let { listOf(it) } ?: emptyList()
            }
        }

        val subtitleUrls = ArrayList<String>()
        val subtitleLangs = ArrayList<String>()
        val subtitleForcedFlags = ArrayList<Int>()

        for (subOpt in subOptions) {
            // Subtitle ids are one-based, so id 1 reads subUrls[0]. Rows whose index lacks either
            // a URL or a language are skipped, which keeps the three lists aligned.
            val subIndex = subOpt.id - 1
            if (subIndex >= 0 && subIndex < sheet.subUrls.size) {
                if (subIndex < sheet.subLangs.size) {
                    subtitleUrls.add(sheet.subUrls[subIndex])
                    subtitleLangs.add(sheet.subLangs[subIndex])
                    subtitleForcedFlags.add(0)
                }
            }
        }

        // The last chosen subtitle is also passed on its own; both values are null when none was
        // chosen.
        val subUrl = subtitleUrls.lastOrNull()
        val subLang = subtitleLangs.lastOrNull()

        val context = sheet.requireContext().applicationContext
        val prefs = context.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        // The preference defaults to on when it was never set.
        val wifiOnly = prefs.getBoolean("download_wifi_only", true)
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        // No active network or no capabilities counts as not cellular, so the download proceeds
        // without the warning.
        val isOnMobile = capabilities?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ?: false

        if (wifiOnly && isOnMobile) {
            AlertDialog.Builder(sheet.requireContext(), R.style.AlertDialogTheme)
                .setTitle(sheet.getString(R.string.download_warning_cellular_title))
                .setMessage(sheet.getString(R.string.download_warning_cellular_message))
                .setPositiveButton(sheet.getString(R.string.action_download), DownloadConfirmListener(
                    sheet,
                    subLang,
                    subtitleUrls,
                    subtitleLangs,
                    subtitleForcedFlags,
                    label,
                    url,
                    subUrl,
                    videoHeaders,
                    context
                ))
                .setNegativeButton(sheet.getString(R.string.action_cancel), null)
                .show()
        } else {
            DownloadOptionsBottomSheet.Companion.enqueueDownloads(
                sheet,
                subLang,
                subtitleUrls,
                subtitleLangs,
                subtitleForcedFlags,
                label,
                url,
                subUrl,
                videoHeaders,
                context
            )
        }
    }
}
