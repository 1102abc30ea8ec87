/*
 * Pads MainActivity's bars by the system bar insets. The app bar gets the top inset, the
 * navigation drawer gets the top and bottom insets, and the bottom nav gets the bottom inset
 * except in TV mode. The insets are returned unconsumed, so they are still passed on to child
 * views.
 */
package app.listeners2

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.telsara.app.MainActivity

class MainWindowInsetsListener(
    private val activity: MainActivity
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val helper = activity
        helper.appBarLayout.setPadding(0, sb.top, 0, 0)
        if (!helper.isTvMode) { helper.bottomNav.setPadding(0, 0, 0, sb.bottom) }
        helper.navigationView.setPadding(0, sb.top, 0, sb.bottom)
        return insets
    }
}
