/*
 * Handles download action broadcasts by passing the intent and its content id to
 * handleDownloadAction on the IO dispatcher.
 */
package com.telsara.app.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.download.handleDownloadAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a content id is ignored, and goAsync is never called for it.
        val contentId = intent.getStringExtra(EXTRA_CONTENT_ID) ?: return
        val appContext = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns. The pending result is handed
        // on so that the coroutine can end it.
        val pendingResult = goAsync()

        CoroutineScope(Dispatchers.IO).launch {
            handleDownloadAction(appContext, intent, contentId, pendingResult)
        }
    }

    companion object {
        const val EXTRA_CONTENT_ID = "extra_content_id"
    }
}
