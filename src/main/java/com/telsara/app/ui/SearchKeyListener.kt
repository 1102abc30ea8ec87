/*
 * Routes D-pad keys on the search screen to the next target. Mode 0 only moves focus from its view
 * down to the first visible child of the results list; any other mode serves the search EditText,
 * moving up to the active filter chip, down to the results or the empty-state button, right to the
 * filter button and left to whatever focusSearch finds. Returning true consumes the key; false
 * lets default focus and cursor handling run.
 */
package com.telsara.app.ui

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.telsara.app.R

class SearchKeyListener(private val fragment: SearchFragment, private val mode: Int) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (mode == 0) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // getChildAt(0) is the first attached child, the top visible row, not
                    // necessarily adapter item 0.
                    if (fragment.recyclerView.visibility == View.VISIBLE && fragment.recyclerView.childCount > 0) {
                        fragment.recyclerView.getChildAt(0)?.requestFocus()
                        return true
                    }
                }
            }
            return false
        } else {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // If v is not an EditText, length and cursor are both 0, so the right and left
                // checks below both pass.
                val editText = v as? EditText
                val textLength = editText?.text?.length ?: 0
                val cursorPosition = editText?.selectionStart ?: 0
                
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // filterId 1 picks the VOD chip; any other value picks the live chip, and
                        // nothing happens if that chip is hidden.
                        val chip = if (fragment.filterId == 1) fragment.vodChip else fragment.liveChip
                        if (chip.visibility == View.VISIBLE) {
                            chip.requestFocus()
                            // The keyboard is hidden when focus leaves the field for a chip, a
                            // result or the empty-state button, but not on right or left moves.
                            fragment.hideKeyboard()
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (fragment.recyclerView.visibility == View.VISIBLE && fragment.recyclerView.childCount > 0) {
                            fragment.recyclerView.getChildAt(0)?.requestFocus()
                            fragment.hideKeyboard()
                            return true
                        }
                        // With no visible results, down falls back to the empty-state button if
                        // shown.
                        val ctaButton = fragment.view?.findViewById<View>(R.id.empty_cta)
                        if (ctaButton != null && ctaButton.visibility == View.VISIBLE) {
                            ctaButton.requestFocus()
                            fragment.hideKeyboard()
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Only with the cursor at the end does right leave the field, e.g. "abc"
                        // with the cursor at 3; otherwise the cursor moves within the text.
                        if (cursorPosition == textLength) {
                            val filterBtn = fragment.view?.findViewById<View>(R.id.btn_filter)
                            if (filterBtn != null && filterBtn.visibility == View.VISIBLE) {
                                filterBtn.requestFocus()
                                return true
                            }
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Left leaves the field only from cursor position 0.
                        if (cursorPosition == 0) {
                            val backBtn = editText?.focusSearch(View.FOCUS_LEFT)
                            if (backBtn != null) {
                                backBtn.requestFocus()
                                return true
                            }
                        }
                    }
                }
            }
            return false
        }
    }
}
