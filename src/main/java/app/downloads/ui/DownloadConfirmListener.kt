package app.downloads.ui

import android.content.Context
import android.content.DialogInterface
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet
import java.util.ArrayList

/**
 * The positive button of the cellular warning: once the user confirms, the download is queued
 * with the selections that DownloadOptionsClickListener collected.
 */
class DownloadConfirmListener(
    private val sheet: DownloadOptionsBottomSheet,
    private val subtitleLang: String?,
    private val subtitleUrls: ArrayList<String>,
    private val subtitleLangs: ArrayList<String>,
    private val subtitleForcedFlags: ArrayList<Int>,
    private val qualityLabel: String?,
    private val videoUrl: String?,
    private val subtitleUrl: String?,
    private val videoHeadersJson: String?,
    private val context: Context
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        DownloadOptionsBottomSheet.enqueueDownloads(
            sheet,
            subtitleLang,
            subtitleUrls,
            subtitleLangs,
            subtitleForcedFlags,
            qualityLabel,
            videoUrl,
            subtitleUrl,
            videoHeadersJson,
            context
        )
    }
}
