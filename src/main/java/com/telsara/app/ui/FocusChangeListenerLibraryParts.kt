package com.telsara.app.ui

import android.view.View

/**
 * The parts of [FocusChangeListener] that are library code: types 3 and above were the focus
 * listeners of Material's text-field end-icon delegates (y5.c_2 and y5.h_2 are those delegates
 * under their shrunk names). They call package-private members of Material, so they stay out of
 * the build; nothing in the app calls them.
 */
class FocusChangeListenerLibraryParts(private val type: Int, private val target: Any) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (type == 3) {
            val delegate = target as y5.c_2
            delegate.s(delegate.t())
        } else {
            val delegate = target as y5.h_2
            delegate.l = hasFocus
            delegate.p()
            // Losing focus additionally calls s(false) and clears m.
            if (!hasFocus) {
                delegate.s(false)
                delegate.m = false
            }
        }
    }
}
