/*
 * Hosts one screen at a time in fragment_container and keeps the toolbar, bottom bar and side
 * drawer in step with it. onCreate applies the saved night mode, starts the startup coroutines,
 * binds the views and detects TV mode. showFragment passes each new fragment through
 * updateToolbarForFragment, which sets the title and selects the matching bottom tab through
 * selectBottomNavItem. Every setToolbarTitle ends in updatePremiumBranding, which reads the stored
 * premium expiry and rebuilds the drawer menu through populateNavMenu. On TV, onKeyDown moves
 * D-pad focus between the toolbar buttons and the content, and startOfflinePlayback plays
 * completed downloads from the local database.
 */
package com.telsara.app

import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.channels.AdBlockerDetector
import app.channels.LivePlayerManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.telsara.app.ui.CategoriesFragment
import com.telsara.app.ui.TokenFetchCoroutine
import com.telsara.app.ui.home.HomeFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import app.download.deleteDownload
import com.telsara.app.data.local.db.AppDatabase
import app.listeners2.MainDelayedTask
import app.listeners2.MainDrawerClickListener
import app.listeners2.MainResumeCoroutine
import app.listeners2.MainStartupCoroutine
import app.listeners2.MainWindowInsetsListener
import app.live.LiveRepository
import locale.LocaleWrapper

class MainActivity : AppCompatActivity() {

    /**
     * Bound in onCreate right after setContentView; reading one earlier throws, which is why
     * selectBottomNavItem and onKeyDown check isInitialized first.
     */
    lateinit var drawerLayout: DrawerLayout
    lateinit var navigationView: NavigationView
    lateinit var bottomNav: BottomNavigationView
    lateinit var appBarLayout: AppBarLayout
    /**
     * onKeyDown compares the focused view against these four by identity and picks among them on
     * D-pad up; onCreate chains their left/right focus order.
     */
    lateinit var btnToolbarMenu: ImageButton
    lateinit var btnToolbarSearch: ImageButton
    lateinit var btnToolbarSettings: ImageButton
    lateinit var btnToolbarDownloads: ImageButton

    /**
     * Passed to populateNavMenu by updatePremiumBranding; while null, the menu is rebuilt from an
     * empty list, so only the fixed entries appear.
     */
    var pendingNavItems: ArrayList<Any>? = null
    // Raised while the bottom navigation selection is changed from code
    var pendingFlag: Boolean = false
    // Raised by MainStartupTask while it selects a bottom tab from code, so the bottom bar's
    // listener highlights the tab without swapping the fragment.
    var suppressNavCallback: Boolean = false
    /**
     * Read from the launching intent's "offline_mode" extra in onCreate, before the startup
     * coroutines are launched.
     */
    var offlineMode: Boolean = false
    /**
     * Set in onCreate from UiModeManager and left false if that lookup throws. When true,
     * bottom-tab selection is skipped and the TV-only focus handling in showFragment,
     * onBackPressed and onKeyDown is switched on.
     */
    var isTvMode: Boolean = false
    var isReady: Boolean = false
    // Raised while startOfflinePlayback's chooser dialog is on screen, so it is not shown twice.
    var isDialogShowing: Boolean = false
    /**
     * Created together with the activity, so each activity instance has its own repository and
     * caches.
     */
    val liveRepository = LiveRepository()
    /**
     * Holds the lambda this instance stored in providers.onApiForbidden, so onDestroy can tell
     * whether the global hook still belongs to this activity.
     */
    private var forbiddenHandler: Any? = null

    companion object {
        /**
         * Starting depth passed to findFocusableChild.
         */
        const val DEFAULT_VALUE = 0

        /**
         * Depth-first, pre-order search for the first view that can take focus. Example: the
         * container is not focusable, its child 0 is GONE and child 1 is a layout holding a
         * focusable button, so the button is returned at depth 2.
         */
        @JvmStatic
        fun findFocusableChild(depth: Int, view: View?): View? {
            // A hidden (INVISIBLE or GONE) or disabled view ends the search of its whole subtree.
            // The depth check stops the walk after nine levels, depths 0 to 8 when starting from
            // 0.
            if (view == null || depth > 8 || view.visibility != View.VISIBLE || !view.isEnabled) return null
            // A focusable view is returned even when it is a ViewGroup, without looking at its
            // children.
            if (view.isFocusable) return view
            // Children are tried in index order, and the first hit ends the loop through the
            // non-local return.
            if (view is ViewGroup) {
                repeat(view.childCount) { i ->
                    val result = findFocusableChild(depth + 1, view.getChildAt(i))
                    if (result != null) return result
                }
            }
            return null
        }

        /**
         * Adds one drawer entry and tints its icon. When isGold is set, the icon and the whole
         * title take the fixed colour #FFD700; otherwise only the icon takes the theme's text
         * colour and the title stays plain.
         */
        @JvmStatic
        fun addMenuItem(
            menu: android.view.Menu,
            activity: MainActivity,
            textColorPrimary: Int,
            id: Int,
            order: Int,
            title: String,
            iconResId: Int,
            isGold: Boolean
        ) {
            // Group 0 for every entry. The order argument decides where the entry sits in the
            // drawer, and the id is what the selection listener receives.
            val item = menu.add(0, id, order, title)
            val icon = androidx.core.content.ContextCompat.getDrawable(activity, iconResId)
            // If the drawable resource cannot be loaded, icon is null; the safe calls then skip
            // tinting and the entry is left without an icon.
            if (isGold) {
                icon?.setTint(android.graphics.Color.parseColor("#FFD700"))
                val goldTitle = android.text.SpannableString(title)
                goldTitle.setSpan(
                    android.text.style.ForegroundColorSpan(
                        android.graphics.Color.parseColor("#FFD700")
                    ),
                    0,
                    goldTitle.length,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                item.title = goldTitle
            } else {
                // Takes effect only because populateNavMenu clears itemIconTintList, which would
                // otherwise retint every icon.
                icon?.setTint(textColorPrimary)
            }
            item.icon = icon
        }
    }

    /**
     * The base context is replaced with LocaleWrapper.wrap's result before onCreate runs, so every
     * later getString and resource lookup in this activity goes through it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase))
    }

    /**
     * Replaces the visible fragment with slide animations. With keepInBackStack set, Back pops to
     * the previous screen; without it, Back reaches onBackPressed's return-to-Home branch.
     */
    fun showFragment(fragment: Fragment, keepInBackStack: Boolean) {
        // Once the activity is finishing or destroyed, the call is ignored entirely, including the
        // toolbar update.
        if (!isFinishing && !isDestroyed) {
            updateToolbarForFragment(fragment)
            // The four animations are enter, exit, pop-enter and pop-exit, so popping the back
            // stack slides the screens the other way.
            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                replace(R.id.fragment_container, fragment)
                // The entry has no name; onBackPressed pops one entry at a time.
                if (keepInBackStack) addToBackStack(null)
                // Unlike commit, this does not throw when called after the state has been saved,
                // but such a transaction can be lost if the activity is later restored.
                commitAllowingStateLoss()
            }
            // On TV, MainDelayedTask mode 3 runs 300 ms later, after the replace committed above
            // has been queued.
            if (isTvMode) {
                findViewById<View>(R.id.fragment_container)?.postDelayed(
                    MainDelayedTask(this, 3),
                    300
                )
            }
        }
    }

    /**
     * Selects a bottom tab from code. It does nothing on TV, or before onCreate has bound
     * bottomNav.
     */
    fun selectBottomNavItem(itemId: Int) {
        if (!isTvMode && ::bottomNav.isInitialized) {
            // pendingFlag is true only for the synchronous length of this assignment, so listeners
            // that fire during the selection see it raised, and any later user tap sees it
            // cleared. The bottom bar's listener reads suppressNavCallback, so that is raised too.
            pendingFlag = true
            suppressNavCallback = true
            bottomNav.selectedItemId = itemId
            suppressNavCallback = false
            pendingFlag = false
        }
    }

    /**
     * Clears the drawer and rebuilds it on every call. Fixed entries use orders 0 to 10 and
     * categories follow from 11; with three categories their orders are 11, 12 and 13, so they sit
     * below Settings.
     */
    fun populateNavMenu(items: List<Any>?) {
        val menu = navigationView.menu
        // Everything is rebuilt from scratch, so entries from an earlier call never pile up.
        menu.clear()
        // Clearing the view's tint list keeps the per-item tints that addMenuItem sets, including
        // the gold premium entry.
        navigationView.itemIconTintList = null

        // The TV item background is set only when true and never reset when false.
        if (isTvMode) {
            navigationView.itemBackground = ContextCompat.getDrawable(this, R.drawable.nav_item_focus_bg)
        }

        val typedValue = android.util.TypedValue()
        // With resolveRefs true, typedValue.data is used directly as the colour int for every
        // non-gold icon.
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
        val textColorPrimary = typedValue.data
        
        // 0. Premium Section
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Milliseconds since the epoch. A missing key reads as 0L, so the premium check below is
        // then false.
        val savedPremiumExpiry = prefs.getLong("server_premium_expiry", 0L)
        // Example: an expiry one hour from now is active and shows the crown entry; an expiry in
        // the past shows the upgrade entry under the same id, 20007.
        val isPremiumActive = System.currentTimeMillis() < savedPremiumExpiry
        
        if (isPremiumActive) {
            val title = getString(R.string.premium_active_menu_title)
            addMenuItem(menu, this, textColorPrimary, 20007, 0, title, R.drawable.ic_crown, true)
        } else {
            val upgradeTitle = getString(R.string.upgrade_to_premium)
            addMenuItem(menu, this, textColorPrimary, 20007, 0, upgradeTitle, R.drawable.ic_diamond, true)
        }

        // 1. Telegram Join
        addMenuItem(menu, this, textColorPrimary, 10000, 1, getString(R.string.action_join_telegram), R.drawable.ic_telegram, false)

        // 2. Home
        addMenuItem(menu, this, textColorPrimary, R.id.navigation_home, 2, getString(R.string.title_home), R.drawable.ic_nav_home, false)

        // 3. Live TV
        addMenuItem(menu, this, textColorPrimary, R.id.navigation_live, 3, getString(R.string.title_categories), R.drawable.ic_nav_live, false)

        // 4. Movies
        addMenuItem(menu, this, textColorPrimary, R.id.navigation_movies, 4, getString(R.string.title_movies), R.drawable.ic_nav_movies, false)

        // 5. TV Shows
        addMenuItem(menu, this, textColorPrimary, 20001, 5, getString(R.string.title_tv_shows), R.drawable.ic_tv_shows, false)

        // 6. Anime
        addMenuItem(menu, this, textColorPrimary, 20002, 6, getString(R.string.title_anime), R.drawable.ic_anime, false)

        // 7. Shorts
        addMenuItem(menu, this, textColorPrimary, 20008, 7, getString(R.string.title_shorts), R.drawable.ic_nav_shorts, false)

        // 8. Events
        addMenuItem(menu, this, textColorPrimary, R.id.navigation_events, 8, getString(R.string.title_events), R.drawable.ic_nav_events, false)

        // 9. My Stuff
        addMenuItem(menu, this, textColorPrimary, 20005, 9, getString(R.string.title_my_stuff), R.drawable.ic_library, false)

        // 10. Settings
        addMenuItem(menu, this, textColorPrimary, 20006, 10, getString(R.string.title_settings), R.drawable.ic_nav_settings, false)

        // 11. The live categories the drawer is built from; NavigationMenuCallback opens them by id.
        items?.filterIsInstance<com.telsara.app.model.Category>()?.forEachIndexed { i, category ->
            addMenuItem(menu, this, textColorPrimary, category.id, 11 + i, category.name, R.drawable.ic_layers_white_24dp, false)
        }

        // A fresh NavigationMenuCallback holding the same items replaces the previous listener
        // each time the menu is rebuilt.
        navigationView.setNavigationItemSelectedListener(
            app.listeners.NavigationMenuCallback(this, items)
        )
    }

    /**
     * Adjusts the app bar colour, the content's top margin, the title and the bottom tab for the
     * fragment about to be shown. Fragment types not in the when list keep whatever title was
     * there before.
     */
    fun updateToolbarForFragment(fragment: Fragment) {
        val isHome = fragment is HomeFragment
        // If the app bar or container is missing, or the container is not laid out in a
        // RelativeLayout, nothing changes, not even the title.
        val appBar = findViewById<View>(R.id.app_bar) ?: return
        val container = findViewById<View>(R.id.fragment_container) ?: return
        val params = container.layoutParams as? RelativeLayout.LayoutParams ?: return

        // Home gets a transparent bar and no top margin, so its content starts at the top of the
        // container, under the bar.
        if (isHome) {
            appBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            params.topMargin = 0
            setToolbarTitle(getString(R.string.app_name))
            selectBottomNavItem(R.id.navigation_home)
        } else {
            // Re-apply solid toolbar color for non-Home screens
            val colorSurfaceResId = resources.getIdentifier("colorSurface", "attr", packageName)
            // getIdentifier returns 0 when the package has no attribute named colorSurface; the
            // theme's colorBackground is used instead.
            val color = if (colorSurfaceResId != 0) {
                val typedValue = android.util.TypedValue()
                theme.resolveAttribute(colorSurfaceResId, typedValue, true)
                typedValue.data
            } else {
                val typedValue = android.util.TypedValue()
                theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
                typedValue.data
            }
            // This resets the solid colour that a visit to Home replaced with transparency.
            appBar.setBackgroundColor(color)

            // Offset the content below the app bar for non-Home screens
            val typedValue = android.util.TypedValue()
            theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)
            // The theme's action bar height, converted from its dimension value to pixels for the
            // current display.
            val minHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            
            // Null while the decor view is not attached, for example during the first onCreate
            // layout pass.
            val insets = window.decorView.rootWindowInsets
            // Without insets, 24 dp is assumed. Example: at density 2.75 that is 66 px.
            val top = if (insets != null) {
                androidx.core.view.WindowInsetsCompat.toWindowInsetsCompat(insets).getInsets(
                    androidx.core.view.WindowInsetsCompat.Type.systemBars()
                ).top
            } else {
                (resources.displayMetrics.density * 24).toInt()
            }
            // The measured bar height is used once the bar has been laid out. Before that, the
            // estimate is used: with a 56 dp action bar at density 2.75, 154 px plus 66 px gives
            // 220 px.
            params.topMargin = if (appBar.height > 0) appBar.height else minHeight + top

            // Set specific titles for standalone nav children
            when (fragment) {
                is com.telsara.app.ui.MyStuffFragment -> {
                    setToolbarTitle(getString(R.string.title_my_stuff))
                    selectBottomNavItem(R.id.navigation_library)
                }
                is com.telsara.app.ui.FavoritesFragment -> {
                    setToolbarTitle(getString(R.string.title_favorites))
                    // Sets the check mark only, so the bottom bar's selection listener does not
                    // run, and Home stays highlighted for these sub-screens.
                    if (!isTvMode) {
                        val item = bottomNav.menu.findItem(R.id.navigation_home)
                        item?.isChecked = true
                    }
                }
                is com.telsara.app.ui.HistoryFragment -> {
                    setToolbarTitle(getString(R.string.title_continue_watching))
                    if (!isTvMode) {
                        val item = bottomNav.menu.findItem(R.id.navigation_home)
                        item?.isChecked = true
                    }
                }
                is com.telsara.app.ui.downloads.DownloadsFragment -> {
                    setToolbarTitle("Downloads")
                    selectBottomNavItem(R.id.navigation_library)
                }
                is com.telsara.app.ui.movies.MoviesFragment -> {
                    // A category name passed in the arguments wins over the generic Movies title.
                    val catName = fragment.arguments?.getString("arg_category_name")
                    if (catName != null) {
                        setToolbarTitle(catName)
                    } else {
                        setToolbarTitle(getString(R.string.title_movies))
                    }
                    selectBottomNavItem(R.id.navigation_movies)
                }
                is com.telsara.app.ui.SettingsFragment -> {
                    setToolbarTitle(getString(R.string.title_settings))
                }
                is com.telsara.app.ui.CategoriesFragment -> {
                    setToolbarTitle(getString(R.string.title_categories))
                    selectBottomNavItem(R.id.navigation_live)
                }
                is com.telsara.app.ui.EventsFragment -> {
                    setToolbarTitle(getString(R.string.title_events))
                    selectBottomNavItem(R.id.navigation_events)
                }
                is com.telsara.app.ui.movies.DiscoverHostFragment -> {
                    // The "" default makes a missing title blank, so the channel-id mapping below
                    // is used.
                    val passedTitle = fragment.arguments?.getString("arg_title", "")
                    if (!passedTitle.isNullOrBlank()) {
                        setToolbarTitle(passedTitle)
                    } else {
                        // With no id, "1" is assumed, giving the Movies title. "2", "1006" and
                        // "1|7" map to TV Shows, Anime and Shorts, and any other id also gives
                        // Movies.
                        val category = fragment.arguments?.getString("arg_channel_id") ?: "1"
                        when (category) {
                            "2" -> setToolbarTitle(getString(R.string.title_tv_shows))
                            "1006" -> setToolbarTitle(getString(R.string.title_anime))
                            "1|7" -> setToolbarTitle(getString(R.string.title_shorts))
                            else -> setToolbarTitle(getString(R.string.title_movies))
                        }
                    }
                    selectBottomNavItem(R.id.navigation_movies)
                }
                is com.telsara.app.ui.SearchFragment -> {
                    setToolbarTitle(getString(R.string.action_search))
                }
                is com.telsara.app.ui.movies.MovieDetailsFragment -> {
                    // Toolbar is left unchanged for the details screen
                }
                is com.telsara.app.ui.ChannelsFragment -> {
                    val title = fragment.arguments?.getString("CATEGORY_NAME") ?: getString(R.string.title_categories)
                    setToolbarTitle(title)
                    selectBottomNavItem(R.id.navigation_live)
                }
            }
        }
        // Assigning the params back makes the container lay out again with the new top margin.
        container.layoutParams = params
    }

    /**
     * Switches between the logo and the text title and applies the premium or standard look to the
     * toolbar and the drawer header. It ends by rebuilding the drawer menu, so all
     * premium-dependent UI follows the same stored expiry.
     */
    fun updatePremiumBranding() {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Same expiry key and comparison as populateNavMenu, so the toolbar, the header and the
        // menu agree.
        val isPremiumActive = System.currentTimeMillis() < prefs.getLong("server_premium_expiry", 0L)
        
        val logoImg = findViewById<android.widget.ImageView>(R.id.toolbar_logo_img)
        val toolbarTitle = findViewById<android.widget.TextView>(R.id.toolbar_title)
        
        // A missing title view gives "", which never matches, so the text title stays visible.
        val currentTitle = toolbarTitle?.text?.toString() ?: ""
        val appName = getString(R.string.app_name)
        
        // Only show logo if we are on the default home/branding, otherwise show text title
        val isDefaultBranding = currentTitle.equals(appName, ignoreCase = true) || 
                               currentTitle.equals("oztv", ignoreCase = true)
        
        // Example: a title of the app name, or of "oztv" in any letter case, shows the logo and
        // hides the text; "Downloads" shows the text and hides the logo.
        if (isDefaultBranding) {
            toolbarTitle?.visibility = android.view.View.GONE
            logoImg?.visibility = android.view.View.VISIBLE
        } else {
            toolbarTitle?.visibility = android.view.View.VISIBLE
            logoImg?.visibility = android.view.View.GONE
        }
        
        // Only the logo's image depends on premium; whether it is visible was decided above.
        if (isPremiumActive) {
            logoImg?.setImageResource(R.drawable.app_logo_pro)
        } else {
            logoImg?.setImageResource(R.drawable.app_logo)
        }
        
        val navView = findViewById<NavigationView>(R.id.navigation_view)
        // The header is only touched when the drawer has at least one header view.
        if (navView != null && navView.headerCount > 0) {
            val headerView = navView.getHeaderView(0)
            val headerLogoImg = headerView?.findViewById<android.widget.ImageView>(R.id.header_logo_img)
            
            if (isPremiumActive) {
                headerLogoImg?.setImageResource(R.drawable.app_logo_pro)
            } else {
                headerLogoImg?.setImageResource(R.drawable.app_logo)
            }
            
            val drawerPremium = headerView?.findViewById<android.view.View>(R.id.txt_drawer_premium)
            val tvBadge = headerView?.findViewById<android.widget.TextView>(R.id.tv_drawer_badge)
            if (isPremiumActive) {
                drawerPremium?.visibility = android.view.View.GONE
            } else {
                drawerPremium?.visibility = android.view.View.VISIBLE
                // The badge text is set only in the non-premium branch; when premium is active the
                // whole block is hidden instead.
                tvBadge?.text = "UPGRADE"
                drawerPremium?.setOnClickListener(MainDrawerClickListener(this, 5))
            }
            
            val versionText = headerView?.findViewById<android.widget.TextView>(R.id.version_text)
            if (isPremiumActive) {
                versionText?.setTextColor(android.graphics.Color.parseColor("#FFD700"))
                versionText?.typeface = android.graphics.Typeface.DEFAULT_BOLD
            } else {
                // Restore standard look
                versionText?.setTextColor(android.graphics.Color.WHITE)
                versionText?.typeface = android.graphics.Typeface.DEFAULT
            }
        }

        if (::navigationView.isInitialized) {
            // Every title change goes through here, so setToolbarTitle also rebuilds the whole
            // drawer menu.
            populateNavMenu(pendingNavItems ?: emptyList<Any>())
        }
    }

    /**
     * D-pad focus for the drawers: NavigationDrawerListener moves focus into a drawer when it
     * opens (the menu list, or the downloads list / its close button) and, on TV, back to the
     * menu button when it closes. The menu list lets focus pass to its items.
     */
    fun setupDrawerMenuFocus() {
        (navigationView.getChildAt(0) as? androidx.recyclerview.widget.RecyclerView)?.descendantFocusability =
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Each call registers another listener, so calling this twice makes every open and close
        // run twice.
        drawerLayout.addDrawerListener(com.telsara.app.ui.NavigationDrawerListener(this, 1))
    }

    /**
     * Offline mode's playback. A given download plays in the VOD player from its local files
     * (extra_offline). With none given and switchDialog set, the completed downloads are offered
     * in a dialog; when there are none, or without switchDialog, the Downloads screen is shown.
     */
    fun startOfflinePlayback(file: DownloadedItem?, switchDialog: Boolean) {
        // The player branch returns at once. Only the no-item case reads the database, and a
        // dialog choice comes back into this branch with the chosen item.
        if (file != null) {
            startActivity(
                Intent(this, com.telsara.app.ui.VodPlayerActivity::class.java)
                    .putExtra("extra_offline", true)
                    .putExtra("extra_content_id", file.contentId)
            )
            return
        }
        // Runs on the main thread through lifecycleScope, so the dialog and the fragment change
        // are on the UI thread and are dropped if the activity is destroyed first.
        lifecycleScope.launch {
            // first() takes one snapshot of the flow on the IO dispatcher; later database changes
            // do not update this dialog.
            val completed = withContext(Dispatchers.IO) {
                AppDatabase.getDatabase(this@MainActivity).getFavoriteDao().observeItems().first()
            }.filter { it.downloadState == DownloadStatus.COMPLETED }
            // Example: two completed rows and switchDialog set show a two-item chooser; zero
            // completed rows open the Downloads screen even when switchDialog is set.
            if (switchDialog && completed.isNotEmpty()) {
                // A second call while the chooser is up does nothing. The flag is cleared by the
                // dismiss listener, which also runs after an item is picked.
                if (isDialogShowing) return@launch
                isDialogShowing = true
                androidx.appcompat.app.AlertDialog.Builder(this@MainActivity)
                    .setTitle("Downloads")
                    .setItems(completed.map { it.displayTitle }.toTypedArray()) { _, which ->
                        startOfflinePlayback(completed[which], false)
                    }
                    .setOnDismissListener { isDialogShowing = false }
                    .show()
            } else {
                // Set first; showFragment's updateToolbarForFragment sets the same title again for
                // DownloadsFragment. The screen is not added to the back stack.
                setToolbarTitle("Downloads")
                showFragment(com.telsara.app.ui.downloads.DownloadsFragment.newInstance(), false)
            }
        }
    }

    /** Loads the channel list into LiveRepository's caches ahead of the Live screen (MainStartupCoroutine mode 2). */
    suspend fun preloadContent() {
        // coroutineScope waits for every child coroutine started by mode 2 before preloadContent
        // returns.
        coroutineScope { MainStartupCoroutine(this@MainActivity, 2).run(this) }
    }

    /** Checks for an app update every two hours while the activity lives (SwitchingCoroutine case 10). */
    suspend fun checkForAppUpdate() {
        // coroutineScope returns only after every child started by case 10 has finished, so the
        // caller stays suspended while they run.
        coroutineScope { com.telsara.app.ui.SwitchingCoroutine(this@MainActivity, 10).invoke(this) }
    }

    /**
     * Drops the completed downloads whose video file is gone (cleared storage, removed card): their
     * leftover files and their rows go, so the lists show only what can still be played.
     */
    suspend fun cleanupDownloads() {
        // The download rows come from getFavoriteDao().observeItems(), the same source
        // startOfflinePlayback reads.
        val dao = AppDatabase.getDatabase(this).getFavoriteDao()
        // One snapshot of the table, taken before any row is deleted, so the deletions do not
        // change the list being walked.
        for (item in dao.observeItems().first()) {
            val path = item.videoFilePath
            // Rows in any other state are kept even when their file is missing. A null path counts
            // as a missing file.
            if (item.downloadState == DownloadStatus.COMPLETED && (path == null || !java.io.File(path).exists())) {
                deleteDownload(this, item)
                dao.deleteByContentId(item.contentId)
            }
        }
    }

    /** Brings the side menu into view when focus moves into it (MyStuffFragment's D-pad up). */
    fun setMenuFocused(focused: Boolean) {
        if (focused) drawerLayout.openDrawer(GravityCompat.START) else drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Through updatePremiumBranding, each call also decides between the logo and the text and
     * rebuilds the drawer menu.
     */
    fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbar_title)?.text = title
        // Must come after the text is set, because the branding check reads the title back from
        // the view.
        updatePremiumBranding()
    }

    /**
     * The result is also forwarded to AnalyticsHelper, with the request and result codes and
     * without the data intent.
     */
    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: android.content.Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        com.telsara.app.util.AnalyticsHelper.onActivityResult(requestCode, resultCode)
    }

    /**
     * Back is handled in this order: close the drawer, pop the back stack, otherwise return to
     * Home. Only Home with an empty stack leaves the activity through the default handling.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            // The popped fragment's screen comes back, but updateToolbarForFragment is not called
            // here, so the title and tab are not recomputed for it.
            supportFragmentManager.popBackStack()
        } else {
            // Reached when the screen shown came from showFragment with keepInBackStack false,
            // which adds no back-stack entry.
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment is HomeFragment) {
                super.onBackPressed() // Let system exit
            } else {
                // Navigate back to Home instead of exiting
                setToolbarTitle(getString(R.string.app_name))
                // Not added to the back stack, so the next Back from Home exits.
                showFragment(HomeFragment(), false)
                if (!isTvMode) {
                    selectBottomNavItem(R.id.navigation_home)
                }
                // Move focus onto the home content
                if (isTvMode) {
                    val container = findViewById<View>(R.id.fragment_container)
                    // Posted rather than run at once, so the search happens after the replace
                    // committed just above has had its turn on the main thread.
                    container?.post {
                        findFocusableChild(DEFAULT_VALUE, container)?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * All special keys are handled on TV only; phones always get the default handling. Returning
     * true means the key was consumed here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys arriving before onCreate has bound the drawer get the default handling.
        if (!::drawerLayout.isInitialized) return super.onKeyDown(keyCode, event)
        if (isTvMode) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Right only closes an open drawer; with the drawer closed the key goes on to the
                // default handling.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Menu toggles the drawer: it closes an open drawer and otherwise opens it.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return true
                }
                drawerLayout.openDrawer(GravityCompat.START)
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // With nothing focused, default handling.
                val currentFocus = currentFocus ?: return super.onKeyDown(keyCode, event)
                // Only a press from one of the four toolbar buttons is redirected; presses from
                // anywhere else fall through.
                if (currentFocus === btnToolbarMenu || currentFocus === btnToolbarSearch || currentFocus === btnToolbarSettings || currentFocus === btnToolbarDownloads) {
                    val contentContainer = findViewById<View>(R.id.fragment_container) ?: return super.onKeyDown(keyCode, event)

                    // First try the Android default next-focus direction from the focused view
                    val decorView = window.decorView as ViewGroup
                    // Asks the framework which view it would focus next downward from the whole
                    // window.
                    val nextFocus =
                        android.view.FocusFinder.getInstance()
                            .findNextFocus(decorView, currentFocus, View.FOCUS_DOWN)

                    // If the default found it AND it's inside the content, use it
                    if (nextFocus != null && nextFocus !== currentFocus) {
                        // Walks the ancestors of the candidate; it is used only when the content
                        // container is one of them.
                        var parent: android.view.ViewParent? = nextFocus.parent
                        while (parent != null) {
                            if (parent === contentContainer) {
                                nextFocus.requestFocus()
                                return true
                            }
                            parent = parent.parent
                        }
                    }

                    // Otherwise, find the first focusable child in the content container
                    val firstContent = findFocusableChild(DEFAULT_VALUE, contentContainer)
                    // When no candidate is found, or it is the button itself, the key falls
                    // through to the default handling.
                    if (firstContent != null && firstContent !== currentFocus) {
                        firstContent.requestFocus()
                        return true
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up is redirected only when focus sits somewhere inside the content container.
                val currentFocus = currentFocus ?: return super.onKeyDown(keyCode, event)
                val contentContainer = findViewById<View>(R.id.fragment_container) ?: return super.onKeyDown(keyCode, event)
                // The parent walk sets isDeepChild when the content container is an ancestor of
                // the focused view.
                var parent: android.view.ViewParent? = currentFocus.parent
                var isDeepChild = false
                while (parent != null) {
                    if (parent === contentContainer) {
                        isDeepChild = true
                        break
                    }
                    parent = parent.parent
                }
                if (isDeepChild) {
                    val decorView = window.decorView as ViewGroup
                    // The framework's own choice for moving up from the focused view.
                    val nextFocus = android.view.FocusFinder.getInstance().findNextFocus(decorView, currentFocus, View.FOCUS_UP)
                    if (nextFocus != null && nextFocus !== currentFocus) {
                        var p: android.view.ViewParent? = nextFocus.parent
                        var isInside = false
                        while (p != null) {
                            if (p === contentContainer) {
                                isInside = true
                                break
                            }
                            p = p.parent
                        }
                        // When the next view up is still inside the content, the framework moves
                        // focus normally.
                        if (isInside) return super.onKeyDown(keyCode, event)
                    }
                    // Leaving the content, focus goes to the toolbar button whose horizontal
                    // centre is closest to the focused view's centre on screen.
                    val location = IntArray(2)
                    currentFocus.getLocationOnScreen(location)
                    // The focused view's horizontal centre in screen pixels; only x is compared.
                    val focusedCenterX = location[0] + currentFocus.width / 2
                    val candidates = ArrayList<android.widget.ImageButton>()
                    // Hidden or disabled buttons cannot be chosen.
                    listOf(btnToolbarMenu, btnToolbarSearch, btnToolbarSettings, btnToolbarDownloads).forEach { btn ->
                        if (btn.visibility == View.VISIBLE && btn.isEnabled) candidates.add(btn)
                    }
                    // If no button is visible and enabled, the menu button is still given focus.
                    var bestButton: View = btnToolbarMenu
                    if (candidates.isNotEmpty()) {
                        // Example: a focused centre at x=500 with the menu button at 60 and the
                        // search button at 900 gives differences of 440 and 400, so search wins.
                        var minDiff = Int.MAX_VALUE
                        var closest = candidates[0]
                        for (btn in candidates) {
                            val btnLoc = IntArray(2)
                            btn.getLocationOnScreen(btnLoc)
                            val btnCenterX = btnLoc[0] + btn.width / 2
                            val diff = kotlin.math.abs(btnCenterX - focusedCenterX)
                            // Strict less-than keeps the earlier button in the list on a tie.
                            if (diff < minDiff) { minDiff = diff; closest = btn }
                        }
                        bestButton = closest
                    }
                    // The key is consumed whether or not the button actually takes focus.
                    bestButton.requestFocus()
                    return true
                }
            }
        }
        // Every key and case not consumed above ends here.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Reached when the activity is brought to the front again with a new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see these extras.
        setIntent(intent)
        // Only a select_tab equal to the Live tab id is acted on; a missing extra reads as -1 and
        // is ignored.
        if (intent?.getIntExtra("select_tab", -1) == R.id.navigation_live) {
            setToolbarTitle(getString(R.string.title_categories))
            showFragment(CategoriesFragment(), false)
            if (!isTvMode) {
                // Assigned directly, without raising pendingFlag or suppressNavCallback as
                // selectBottomNavItem does.
                bottomNav.selectedItemId = R.id.navigation_live
            }
        }
    }

    /**
     * Passes the PiP state to LivePlayerManager, hides or shows the app bar and bottom bar, and
     * tells the categories screen.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        LivePlayerManager.setPipActive(isInPictureInPictureMode)
        // Hide UI chrome when in PiP
        bottomNav.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        appBarLayout.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        
        // The categories screen is looked for as the current fragment, and otherwise among its
        // visible child fragments, one level deep only.
        val activeFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        var categoriesFragment = activeFragment as? com.telsara.app.ui.CategoriesFragment

        if (categoriesFragment == null) {
            val fragments = activeFragment?.childFragmentManager?.fragments
            categoriesFragment = fragments?.firstOrNull { it is com.telsara.app.ui.CategoriesFragment && it.isVisible } as? com.telsara.app.ui.CategoriesFragment
        }

        // When neither place holds a categories screen, no fragment is told.
        categoriesFragment?.onPipModeChanged(isInPictureInPictureMode)
    }

    /**
     * Order matters here: the night mode is set before super.onCreate, the intent flag before the
     * startup coroutines, and the views are bound only after setContentView.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // Night mode is read from "telsara_prefs", a different file from the "app_prefs" used for
        // the premium expiry.
        val defaultMode = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode()
        val settingsPrefs = applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        val savedThemeMode = settingsPrefs.getInt("theme_mode", defaultMode)
        // Applied before super.onCreate, so the activity is created in the saved mode; when no
        // mode was saved, the current default is read back and nothing changes.
        if (savedThemeMode != androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode()) {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(savedThemeMode)
        }
        super.onCreate(savedInstanceState)
        // Set before the startup coroutines below are launched.
        offlineMode = intent.getBooleanExtra("offline_mode", false)
        // Each startup mode runs on its own IO coroutine tied to this activity's lifecycle, so
        // they run side by side and are cancelled on destroy.
        lifecycleScope.launch(Dispatchers.IO) { MainStartupCoroutine(this@MainActivity, 0).run(this) }
        // The ad manager keeps the application context and the stored ad interval, countdown, URL
        // and last ad time (MainStartupCoroutine mode 3).
        lifecycleScope.launch(Dispatchers.IO) { MainStartupCoroutine(this@MainActivity, 3).run(this) }

        // A 403 from the content API means this build is refused: the unauthorized-app dialog
        // (MainDelayedTask mode 0) is shown on the main thread, since the providers call this from
        // their network threads.
        com.telsara.app.providers.onApiForbidden = { runOnUiThread(MainDelayedTask(this, 0)) }
        // The same lambda object is kept, so onDestroy can compare identities.
        forbiddenHandler = com.telsara.app.providers.onApiForbidden

        // The channel is set up before the mode 4 coroutine below is launched.
        com.telsara.app.util.NotificationHelper.createNotificationChannel(this)
        // The event check and today's matches (MainStartupCoroutine mode 4, EventCheckWorker and
        // MatchNotificationWorker); the workers themselves follow Settings' notifications switch.
        lifecycleScope.launch(Dispatchers.IO) { MainStartupCoroutine(this@MainActivity, 4).run(this) }
        // The lateinit views below can only be found after the layout is set.
        setContentView(R.layout.activity_main)
        // Any failure leaves isTvMode false, so the phone behaviour is used.
        try {
            // The safe cast yields null if the service is not a UiModeManager, which also leaves
            // isTvMode false.
            val uiModeManager = getSystemService(android.content.Context.UI_MODE_SERVICE) as? UiModeManager
            isTvMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (_: Exception) {}

        // All lateinit views are bound here; nothing above this line reads them.
        drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        navigationView = findViewById<NavigationView>(R.id.navigation_view)
        bottomNav = findViewById<BottomNavigationView>(R.id.nav_view)
        appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        btnToolbarMenu = findViewById(R.id.btn_toolbar_menu)
        btnToolbarSearch = findViewById(R.id.btn_toolbar_search)
        btnToolbarSettings = findViewById(R.id.btn_toolbar_settings)
        btnToolbarDownloads = findViewById(R.id.btn_toolbar_downloads)

        // TV toolbar focus navigation for Right-to-Left layouts (like Arabic)
        val direction = resources.configuration.layoutDirection
        // Example: in a right-to-left layout the menu button is on the right, so pressing left
        // moves from menu to search to settings to downloads.
        if (direction == android.view.View.LAYOUT_DIRECTION_RTL) {
            btnToolbarMenu.nextFocusLeftId = R.id.btn_toolbar_search
            btnToolbarMenu.nextFocusRightId = View.NO_ID

            btnToolbarSearch.nextFocusLeftId = R.id.btn_toolbar_settings
            btnToolbarSearch.nextFocusRightId = R.id.btn_toolbar_menu

            btnToolbarSettings.nextFocusLeftId = R.id.btn_toolbar_downloads
            btnToolbarSettings.nextFocusRightId = R.id.btn_toolbar_search

            btnToolbarDownloads.nextFocusLeftId = View.NO_ID
            btnToolbarDownloads.nextFocusRightId = R.id.btn_toolbar_settings
        } else {
            // View.NO_ID at either end leaves that direction to the framework's own focus search.
            btnToolbarMenu.nextFocusLeftId = View.NO_ID
            btnToolbarMenu.nextFocusRightId = R.id.btn_toolbar_search

            btnToolbarSearch.nextFocusLeftId = R.id.btn_toolbar_menu
            btnToolbarSearch.nextFocusRightId = R.id.btn_toolbar_settings

            btnToolbarSettings.nextFocusLeftId = R.id.btn_toolbar_search
            btnToolbarSettings.nextFocusRightId = R.id.btn_toolbar_downloads

            btnToolbarDownloads.nextFocusLeftId = R.id.btn_toolbar_settings
            btnToolbarDownloads.nextFocusRightId = View.NO_ID
        }

        // The listener gets this activity, so it can work on its views when insets arrive.
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout, MainWindowInsetsListener(this))

        // Gets the saved state from onCreate, so it can tell a fresh start from a restore.
        lifecycleScope.launch(Dispatchers.IO) { MainResumeCoroutine(this@MainActivity, savedInstanceState).run() }
    }

    /**
     * Releases the global hooks this instance installed before calling super.
     */
    override fun onDestroy() {
        com.telsara.app.util.AnalyticsHelper.destroyBanner()
        // Clears the hook only if it is still this instance's lambda; a handler installed by
        // another instance since then is left alone.
        if (com.telsara.app.providers.onApiForbidden === forbiddenHandler) {
            // An empty lambda rather than a handler that would post to this destroyed activity, so
            // later 403s do nothing.
            com.telsara.app.providers.onApiForbidden = {}
        }
        super.onDestroy()
    }

    /**
     * Runs on every return to the foreground, not only at first start.
     */
    override fun onResume() {
        super.onResume()
        // Runs on the main thread, before the two IO coroutines are launched.
        AdBlockerDetector.detectAdBlocker(this)
        lifecycleScope.launch(Dispatchers.IO) { TokenFetchCoroutine(4).invoke(this) }
        lifecycleScope.launch(Dispatchers.IO) { com.telsara.app.security.SessionTokenCache.get(this@MainActivity) }
    }

    /**
     * Called when the user leaves the activity on their own, such as by pressing Home.
     */
    public override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // The PiP calls used here need API 24 or higher; older devices leave normally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val mainPlayer = LivePlayerManager.mainPlayer
            // PiP is entered only for a live channel with a positive id whose main player is
            // playing at that moment.
            if (LivePlayerManager.currentChannelId > 0 && mainPlayer != null && mainPlayer.isPlaying) {
                try {
                    // From API 26 the parameter form is used, with default parameters; API 24 and
                    // 25 use the older no-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val builder = PictureInPictureParams.Builder()
                        enterPictureInPictureMode(builder.build())
                    } else {
                        @Suppress("DEPRECATION")
                        enterPictureInPictureMode()
                    }
                } catch (e: Exception) {
                    // A failure is only logged; the activity then goes to the background as usual.
                    android.util.Log.e("MainActivity", "Failed to enter PiP: ${e.message}")
                }
            }
        }
    }
}
