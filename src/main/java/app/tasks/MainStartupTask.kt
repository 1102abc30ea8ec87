/*
 * Builds the main screen's startup state in one pass over a MainActivity, driven by TV mode,
 * offline mode and whether the activity is being restored. It configures focus and click handling
 * for the toolbar, wires the downloads drawer to a live database query, and keeps the bottom bar
 * and toolbar in step with the fragment back stack. It then picks the first fragment, fills the
 * drawer menu, and starts background preload, update and download-cleanup work. Last, it registers
 * a notification channel, may show a once-per-day join dialog stored in shared preferences, and
 * fades out the loading overlay.
 */
package app.tasks

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.data.local.db.AppDatabase
import app.listeners.BottomNavMenuCallback
import app.listeners2.MainDrawerClickListener
import com.telsara.app.ui.CategoriesFragment
import com.telsara.app.ui.EventsFragment
import com.telsara.app.ui.MyStuffFragment
import com.telsara.app.ui.SystemHelpers
import com.telsara.app.ui.UiCallback
import com.telsara.app.ui.movies.DiscoverHostFragment
import com.telsara.app.ui.downloads.DownloadsFragment
import com.telsara.app.ui.home.HomeFragment
import app.downloads.ui.DownloadListAdapter
import app.downloads.ui.DownloadListItem
import app.listeners2.MainItemHandler
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainStartupTask {

    /**
     * Expects the activity's views to be already bound, since most fields are read without null
     * checks; only views fetched with findViewById are treated as optional.
     */
    fun configureMainActivity(activity: MainActivity, savedInstanceState: Bundle?) {
        // 1) Base UI / TV mode
        if (activity.isTvMode) {
            activity.btnToolbarSearch.visibility = View.GONE

            // Select the library tab without triggering the navigation callback
            if (!activity.offlineMode) {
                 // The bottom bar's item listener is attached only later in this method, so this
                 // selection runs before BottomNavMenuCallback is in place; the flag is cleared
                 // right away so later selections behave normally.
                 activity.suppressNavCallback = true
                 activity.bottomNav.selectedItemId = R.id.navigation_library
                 activity.suppressNavCallback = false
            }
        }

        // Remove focus from the app bar and all toolbar buttons
        if (!activity.offlineMode) {
            // findViewById can return null when the layout lacks this view, so the toolbar is
            // changed through safe calls while the bound fields are changed directly.
            val toolbarRef = activity.findViewById<View>(R.id.top_app_bar)
            activity.appBarLayout.isFocusable = false
            activity.appBarLayout.isFocusableInTouchMode = false
            toolbarRef?.isFocusable = false
            toolbarRef?.isFocusableInTouchMode = false
            activity.btnToolbarMenu.isFocusable = false
            activity.btnToolbarMenu.isFocusableInTouchMode = false
            activity.btnToolbarSearch.isFocusable = false
            activity.btnToolbarSearch.isFocusableInTouchMode = false
            activity.btnToolbarSettings.isFocusable = false
            activity.btnToolbarSettings.isFocusableInTouchMode = false
            activity.btnToolbarDownloads.isFocusable = false
            activity.btnToolbarDownloads.isFocusableInTouchMode = false
        }

        // 2) Toolbar buttons click listeners
        activity.btnToolbarMenu.setOnClickListener(MainDrawerClickListener(activity, 0))
        activity.btnToolbarSearch.setOnClickListener(MainDrawerClickListener(activity, 1))
        activity.btnToolbarSettings.setOnClickListener(MainDrawerClickListener(activity, 2))
        activity.btnToolbarDownloads.setOnClickListener(MainDrawerClickListener(activity, 3))

        activity.findViewById<View>(R.id.btn_close_downloads_drawer)?.setOnClickListener(MainDrawerClickListener(activity, 4))

        // The drawer list is wired only when both the RecyclerView and its empty-state view are in
        // the layout; if either is missing, nothing here runs.
        activity.findViewById<RecyclerView>(R.id.rv_drawer_downloads)?.let { rv ->
            activity.findViewById<View>(R.id.tv_drawer_empty)?.let { tvEmpty ->
                val downloadDao = AppDatabase.getDatabase(activity).getFavoriteDao()
                // Play, delete and retry run through MainItemHandler's modes 0, 1 and 2.
                val drawerAdapter = DownloadListAdapter(
                    { },
                    MainItemHandler(activity, downloadDao, 0),
                    MainItemHandler(activity, downloadDao, 1),
                    MainItemHandler(activity, downloadDao, 2)
                )
                // The adapter's first callback is an empty lambda, so that event from a drawer row
                // does nothing.
                rv.layoutManager = LinearLayoutManager(activity)
                rv.adapter = drawerAdapter
                // Keep the drawer list and its empty state in sync with the stored downloads
                activity.lifecycleScope.launch {
                    // The collector runs in the activity's lifecycleScope until that scope is
                    // cancelled, and each emission replaces the whole list; for example, an
                    // emission of zero items shows the empty text and hides the list, while three
                    // items do the reverse.
                    downloadDao.observeItems().collect { items ->
                        drawerAdapter.submitList(items.map { DownloadListItem.Item(it) })
                        tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                        rv.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
                    }
                }
            }
        }

        // 3) Drawer navigation
        activity.navigationView.isFocusable = true
        activity.navigationView.isFocusableInTouchMode = true
        // Posting defers the drawer focus setup until the navigation view has been laid out.
        activity.navigationView.post {
            activity.setupDrawerMenuFocus()
        }

        activity.drawerLayout.addDrawerListener(object : androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                // The same listener gets events from every drawer, so the downloads drawer is
                // ignored here.
                if (drawerView == activity.navigationView) {
                    activity.navigationView.post {
                        // Focus is requested only when a menu item is checked; when nothing has
                        // focus afterwards, no scrolling happens.
                        activity.navigationView.checkedItem?.let { activity.navigationView.requestFocus() }
                        activity.navigationView.findFocus()?.let { focused ->
                            val scrollView = activity.navigationView.findViewById<androidx.core.widget.NestedScrollView>(R.id.navigation_scroll)
                            if (scrollView != null) {
                                val drawerLocation = IntArray(2)
                                activity.navigationView.getLocationOnScreen(drawerLocation)
                                val viewLocation = IntArray(2)
                                focused.getLocationOnScreen(viewLocation)
                                // The focused view's offset from the drawer's top is added to the
                                // current scroll, less a 20px margin; a drawer at y=100 and a
                                // focused item at y=640 with scrollY 0 gives relativeY 540 and a
                                // scroll to 520.
                                val relativeY = viewLocation[1] - drawerLocation[1]
                                scrollView.smoothScrollTo(0, scrollView.scrollY + relativeY - 20)
                            }
                        }
                    }
                }
            }
        })

        // 4) Bottom Navigation
        activity.bottomNav.visibility = if (activity.offlineMode) View.GONE else View.VISIBLE
        activity.bottomNav.setOnItemSelectedListener(BottomNavMenuCallback(activity))

        // Runs after every back-stack change, including pops, so the toolbar follows whichever
        // fragment is now in the container.
        activity.supportFragmentManager.addOnBackStackChangedListener {
            val current = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (current != null) {
                activity.updateToolbarForFragment(current)
                if (!activity.isTvMode) {
                    // Fragments outside these five types map to null and leave the bottom bar
                    // selection unchanged.
                    val itemId = when (current) {
                        is HomeFragment -> R.id.navigation_home
                        is CategoriesFragment -> R.id.navigation_live
                        is DiscoverHostFragment -> R.id.navigation_movies
                        is EventsFragment -> R.id.navigation_events
                        is MyStuffFragment -> R.id.navigation_library
                        else -> null
                    }
                    // The comparison skips reselecting the item that is already selected.
                    if (itemId != null && activity.bottomNav.selectedItemId != itemId) {
                        activity.suppressNavCallback = true
                        activity.bottomNav.selectedItemId = itemId
                        activity.suppressNavCallback = false
                    }
                }
            }
        }

        // A null bundle means a fresh start; on restore the fragment manager has already recreated
        // the visible fragment, so only the toolbar is refreshed.
        if (savedInstanceState == null) {
            if (activity.intent.getStringExtra("open_fragment") == "events") {
                // A tapped event notification (NotificationHelper) starts here: the bottom bar's
                // own listener shows Events.
                activity.bottomNav.selectedItemId = R.id.navigation_events
            } else if (activity.isTvMode) {
                activity.showFragment(DownloadsFragment.newInstance(), false)
                activity.setToolbarTitle("Downloads")
            } else {
                activity.showFragment(HomeFragment(), false)
                val appName = activity.getString(R.string.app_name)
                activity.setToolbarTitle(appName)
            }
        } else {
            val current = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (current != null) activity.updateToolbarForFragment(current)
        }

        // Posting to the decor view runs the offline prompt after the window is attached, and the
        // check keeps it from opening while another dialog is showing.
        if (activity.offlineMode) {
            activity.window.decorView.post {
                if (!activity.isDialogShowing) {
                    activity.startOfflinePlayback(file = null, switchDialog = true)
                }
            }
        }

        // Drawer menu categories: cached list first, otherwise loaded from the repository
        if (activity.isTvMode) {
            // TV mode builds the drawer menu from an empty category list.
            activity.populateNavMenu(emptyList())
        } else {
            val cachedCategories = activity.pendingNavItems
            if (cachedCategories != null) {
                activity.populateNavMenu(cachedCategories)
            } else {
                // UiCallback's main-screen kind maps the loaded categories into the drawer.
                activity.liveRepository.loadCategories(false) { categories, error ->
                    UiCallback(7, activity).invoke(categories, error)
                    // The callback must return Unit, so the value is given explicitly after the
                    // call.
                    Unit
                }
            }
        }

        if (!activity.isTvMode) {
            // Content preload runs on the IO dispatcher outside TV mode, while the update check
            // always runs on the main thread.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                activity.preloadContent()
            }
        }
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.checkForAppUpdate()
        }

        // 5) Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val generalChannelLazy = SystemHelpers.createGeneralChannel()
            SystemHelpers.setGeneralDescription(generalChannelLazy)
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(generalChannelLazy)
        }

        // 3) Telegram popup logic (show once per day)
        val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val neverShow = prefs.getBoolean("telegram_dialog_never_show", false)
        if (!neverShow) {
            val lastShown = prefs.getLong("telegram_dialog_last_shown", 0L)
            // Midnight is computed in the device's default time zone; with the clock at 15:30, any
            // lastShown before 00:00 today, including the default 0, lets the dialog show.
            val startOfDay = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis

            if (lastShown < startOfDay) {
                try {
                    val dialogView = activity.layoutInflater.inflate(R.layout.dialog_telegram_join, null)
                    val dialog = AlertDialog.Builder(activity)
                        .setView(dialogView)
                        .setCancelable(true)
                        .create()
                    
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                    
                    val cbDontShow = dialogView.findViewById<MaterialCheckBox>(R.id.cb_dont_show)
                    val btnJoin = dialogView.findViewById<MaterialButton>(R.id.btn_join)
                    val btnLater = dialogView.findViewById<MaterialButton>(R.id.btn_later)
                    
                    btnJoin?.setOnClickListener {
                        // Both buttons store the opt-out when the box is checked, so either choice
                        // ends future showings.
                        if (cbDontShow?.isChecked == true) {
                            prefs.edit().putBoolean("telegram_dialog_never_show", true).apply()
                        }
                        
                        // startActivity throws when no app can open the link, which is reported by
                        // a toast instead of ending the click handler.
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"))
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(activity, activity.getString(R.string.error_telegram_open), Toast.LENGTH_SHORT).show()
                        }
                        // Join does not record lastShown, so unless the box was checked the dialog
                        // can appear again on the next start the same day; closing it by cancel
                        // also records nothing.
                        dialog.dismiss()
                    }
                    
                    btnLater?.setOnClickListener {
                        if (cbDontShow?.isChecked == true) {
                            prefs.edit().putBoolean("telegram_dialog_never_show", true).apply()
                        } else {
                            // Without the opt-out, Later saves the current time, which keeps the
                            // dialog hidden until the next local midnight.
                            prefs.edit().putLong("telegram_dialog_last_shown", System.currentTimeMillis()).apply()
                        }
                        dialog.dismiss()
                    }
                    
                    dialog.show()
                    // Focus is requested after posting so the dialog's views are attached, which
                    // lets a remote or keypad start on Join.
                    btnJoin?.post { btnJoin.requestFocus() }
                } catch (e: Exception) {
                    // Catch potential inflation or window errors safely
                }
            }
        }

        activity.updatePremiumBranding()

        // Download cleanup runs on the IO dispatcher, so it can overlap with the UI steps that
        // follow.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            activity.cleanupDownloads()
        }

        // 6) Dismiss loading overlay with fade animation
        val overlay = activity.findViewById<View>(R.id.main_loading_overlay)
        if (overlay != null) {
            // The overlay fades to transparent over 200 ms, then becomes GONE, since a view with
            // zero alpha still takes space and touches.
            overlay.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction {
                    overlay.visibility = View.GONE
                }
                .start()
        }
    }
}
