/*
 * Focuses a search view and then shows the soft keyboard, in two posted steps. Mode 0 requests
 * focus and posts a mode-1 instance on the same view, with a 300 ms delay on TV and none
 * elsewhere. Mode 1 shows the input method.
 */
package com.telsara.app.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class SearchFocusRunnable private constructor(
    private val mode: Int,
    private val view: View,
    private val fragment: SearchFragment,
) : Runnable {

    /**
     * Argument order picks the step: (view, fragment) focuses, and (fragment, view) shows the
     * keyboard.
     */
    constructor(view: View, fragment: SearchFragment) : this(0, view, fragment)
    constructor(fragment: SearchFragment, view: View) : this(1, view, fragment)

    override fun run() {
        when (mode) {
            0 -> {
                view.requestFocus()
                view.postDelayed(SearchFocusRunnable(fragment, view), if (fragment.isTv) 300L else 0L)
            }
            else -> {
                // This step runs later from the view's queue, and by then the fragment may be
                // detached or without a context.
                if (fragment.isAdded) {
                    val context = fragment.context
                    if (context != null) {
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        if (fragment.isTv) {
                            // TV forces the keyboard, while other devices only request it
                            // implicitly.
                            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
                        } else {
                            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                        }
                    }
                }
            }
        }
    }
}
