package com.telsara.app.ui

import android.view.View
import android.widget.EditText

class SearchFocusListener(val fragment: SearchFragment, val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                // Kind 0 forwards focus to inputField; other kinds dim searchView to 0.75 alpha.
                if (hasFocus) fragment.inputField?.requestFocus()
            }
            else -> fragment.searchView.alpha = if (hasFocus) 1.0f else 0.75f
        }
    }
}
