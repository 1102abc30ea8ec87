/*
 * Reports playback-screen failures chosen by index, using toasts and/or the activity's error
 * display. In the fallback case, if the intent carries movie_url, no error is shown. Instead, a
 * load task with index 3 runs on the IO dispatcher in the activity's lifecycle scope.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// index selects the failure being reported: 0 generic, 1 stream fetch, 2 episode list, else episodes
fun VodPlayerActivity.handleVodPlayerError(error: Exception, index: Int) {
    when (index) {
        0 -> Toast.makeText(this, "Failed: ${error.message}", Toast.LENGTH_LONG).show()
        1 -> {
            // The spinner is hidden before the error is shown so that it does not keep spinning
            // over the message.
            loadingSpinner.visibility = View.GONE
            showError("Error fetching stream: ${error.message}")
        }
        2 -> {
            Toast.makeText(this, "Failed to load episode list", Toast.LENGTH_SHORT).show()
            showError("Failed to load episode list: ${error.message}")
        }
        else -> {
            val url = intent.getStringExtra("movie_url")
            if (url != null) {
                lifecycleScope.launch(Dispatchers.IO) { VodPlayerLoadTask(this@handleVodPlayerError, url, 3).run() }
            } else {
                showError("Failed to load episodes: ${error.message}")
            }
        }
    }
}
