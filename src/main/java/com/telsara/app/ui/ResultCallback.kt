package com.telsara.app.ui

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

/**
 * Receives the file chosen in VodPlayerActivity's content chooser (kind 1, the only kind the
 * activity registers). ClickListener kind 8 stores the input field in searchEditText before it
 * opens the chooser, so the chosen URI is written into that field; a cancelled chooser gives null
 * and leaves the field as it was.
 */
class ResultCallback(private val activity: VodPlayerActivity, private val kind: Int) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        if (result != null) {
            activity.searchEditText?.setText(result.toString())
        }
    }
}
