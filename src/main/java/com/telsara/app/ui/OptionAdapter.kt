/*
 * Backs a RecyclerView that either lists servers inside a dialog or shows hero cards, with the
 * mode fixed by which constructor runs. Each constructor fills only its own mode's fields, so
 * every callback branches on mode before touching them. In the dialog mode, binding highlights the
 * row matching the activity's current server index, and a click switches server, dismisses the
 * dialog and may show a toast. In the hero mode, binding loads both images and wires buttons to
 * the hero controller, choosing focus and key handling on television UI mode and click handling
 * otherwise; recycling clears both images.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.home.FocusStateListener
import com.telsara.app.ui.home.HeroAdapter
import com.telsara.app.ui.home.HeroViewHolder2
import com.telsara.app.ui.home.HeroViewHolder
import com.telsara.app.ui.home.SearchResultClickListener
import app.channels.NetworkHelper

/**
 * Adapter with two modes: 0 lists server options in a dialog, 1 shows the home hero items.
 */
class OptionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Fixed at construction; 0 selects the server dialog, while onBindViewHolder sends any other
     * value to hero binding and onViewRecycled checks for exactly 1.
     */
    private val mode: Int
    /**
     * Holds strings in mode 0, where each entry is that row's optional toast text, and
     * SearchResponse items in mode 1; its size sets the row count in both modes.
     */
    var items: List<*>

    /**
     * Initialised only by the mode-0 constructor; reading these lateinit fields in mode 1 throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: LocalPlayerActivity
    private lateinit var options: List<CharSequence>
    private lateinit var dialog: Dialog

    var heroController: HeroAdapter? = null
    lateinit var onItemClick: (SearchResponse) -> Unit
    var itemCallback: HeroViewHolder2? = null

    constructor(
        activity: LocalPlayerActivity,
        items: List<String>,
        options: List<CharSequence>,
        dialog: Dialog
    ) : super() {
        mode = 0
        this.activity = activity
        this.items = items
        this.options = options
        this.dialog = dialog
    }

    constructor(
        heroController: HeroAdapter?,
        items: List<SearchResponse>,
        onItemClick: (SearchResponse) -> Unit,
        itemCallback: HeroViewHolder2?
    ) : super() {
        mode = 1
        this.heroController = heroController
        this.items = items
        this.onItemClick = onItemClick
        this.itemCallback = itemCallback
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (mode == 0) {
            val view = activity.layoutInflater.inflate(R.layout.item_quality_option, parent, false)
            return ItemViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_hero, parent, false)
        return HeroViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (mode != 0) {
            bindHero(holder as HeroViewHolder, position)
            return
        }
        val optionName = holder.itemView.findViewById<TextView>(R.id.tv_quality_name)
        val checkIcon = holder.itemView.findViewById<ImageView>(R.id.img_check)
        
        // Safety check for option index
        val name = if (position >= 0 && position < options.size) options[position] else activity.getString(R.string.server_number, position + 1)
        optionName.text = name
        
        val isSelected = (position == activity.currentServerIndex)
        
        optionName.setTextColor(ContextCompat.getColor(activity, if (isSelected) R.color.secondary else R.color.on_surface))
        optionName.typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        checkIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
        
        // The lambda keeps the bind-time position; the server is changed before the dialog is
        // dismissed, and a long toast appears only when the matching item is a CharSequence.
        holder.itemView.setOnClickListener {
            activity.changeServer(position)
            dialog.dismiss()
            
            val message = if (position >= 0 && position < items.size) {
                items[position] as? CharSequence
            } else null

            if (message != null) {
                android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun bindHero(holder: HeroViewHolder, position: Int) {
        // Assumes the list came from the mode-1 constructor; any other element type throws
        // ClassCastException here.
        val item = items[position] as SearchResponse
        val secondaryButton = holder.btnHeroList
        val primaryButton = holder.btnHeroPlay
        // The controller for the button listeners is read through the holder's host adapter, not
        // from this adapter's own field.
        val adapter = holder.host
        val controller = adapter.heroController
        val card = holder.cardHero

        // Set on every bind so a reused holder always starts fully opaque.
        holder.imgHeroBg.alpha = 1.0f
        holder.bind(item)
        // Falls back to the poster URL when the item has no backdrop.
        NetworkHelper.loadPosterImage(holder.imgHeroBg, item.backdropUrl ?: item.posterUrl)
        NetworkHelper.loadThumbnail(holder.imgHeroPoster, item.posterUrl, false)

        // TV devices navigate with focus and D-pad keys instead of touch
        val context = holder.itemView.context
        // Any exception while reading the UI mode is treated as a non-TV device.
        val isTv = try {
            val manager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }

        // On TV the card takes focus but not clicks and reacts to focus changes; elsewhere it
        // cannot take focus and gets a click listener for this item.
        if (isTv) {
            card.isFocusable = true
            card.isClickable = false
            card.onFocusChangeListener = FocusChangeListener(1, holder)
        } else {
            card.isFocusable = false
            card.setOnClickListener(ClickListener(10, adapter, item))
        }
        primaryButton.setOnClickListener(SearchResultClickListener(controller, item, 0))
        secondaryButton.setOnClickListener(SearchResultClickListener(controller, item, 1))
        if (isTv) {
            primaryButton.onFocusChangeListener = FocusStateListener(adapter, 0)
            secondaryButton.onFocusChangeListener = FocusStateListener(adapter, 1)
        }
        // One key listener instance is shared by both buttons.
        if (isTv) {
            val keyListener = KeyNavigationListener(1, holder)
            primaryButton.setOnKeyListener(keyListener)
            secondaryButton.setOnKeyListener(keyListener)
        }
    }

    /**
     * Mode 1 drops both loaded images by passing null, so a reused view does not keep the previous
     * item's pictures; mode 0 needs only the default handling.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (mode == 1) {
            val heroHolder = holder as HeroViewHolder
            super.onViewRecycled(heroHolder)
            NetworkHelper.setImageOrClear(heroHolder.imgHeroBg, null)
            NetworkHelper.setImageOrClear(heroHolder.imgHeroPoster, null)
            return
        }
        super.onViewRecycled(holder)
    }
}
