/*
 * Runs one step of loading a bundled playlist, chosen by caseIndex. Case 0 reads the asset named
 * by the fragment as UTF-8 text, parses it and posts the channels to the UI thread, posting case 1
 * on any failure. The other cases hide the progress bar and then show a local-load toast, open the
 * network error screen, or show the generic playlist error toast.
 */
package com.telsara.app.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.telsara.app.NetworkErrorActivity
import com.telsara.app.R
import java.io.BufferedReader
import java.io.InputStreamReader

class PlaylistLoadRunnable(private val fragment: M3uChannelsFragment, private val caseIndex: Int) : Runnable {

    override fun run() {
        when (this.caseIndex) {
            0 -> {
                try {
                    val stream = fragment.requireContext().assets.open(fragment.assetName!!)
                    val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { it.readText() }
                    val channels = fragment.parsePlaylist(text)
                    // When the fragment has no activity, nothing is posted.
                    fragment.activity?.runOnUiThread(PlaylistAddRunnable(fragment, channels, 0))
                } catch (e: Exception) {
                    e.printStackTrace()
                    fragment.activity?.runOnUiThread(PlaylistLoadRunnable(fragment, 1))
                }
            }
            1 -> {
                fragment.progressBar.setVisibility(View.GONE)
                Toast.makeText(fragment.context, "Error loading local playlist", Toast.LENGTH_SHORT).show()
            }
            2 -> {
                fragment.progressBar.setVisibility(View.GONE)
                fragment.context?.startActivity(Intent(fragment.context, NetworkErrorActivity::class.java))
            }
            else -> {
                fragment.progressBar.setVisibility(View.GONE)
                Toast.makeText(fragment.context, fragment.getString(R.string.error_loading_playlist), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
