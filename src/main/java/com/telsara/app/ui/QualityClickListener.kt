/*
 * Serves three LocalPlayerActivity actions from one click listener type, chosen by the public
 * constructor used. The source and target fields hold that action's objects as Any and are cast
 * back in onClick. Mode 0 saves external audio from a text field. Mode 1 switches the sidebar
 * category, and mode 2 switches the playing server.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.telsara.app.R
import com.telsara.app.model.Category

class QualityClickListener private constructor(
    private val Listener_mode: Int,
    private val index: Int,
    private val player: LocalPlayerActivity,
    private val source: Any,
    private val target: Any
) : View.OnClickListener {

    constructor(input: EditText, player: LocalPlayerActivity, index: Int, dialog: Dialog) : this(0, index, player, input, dialog)
    constructor(index: Int, player: LocalPlayerActivity, adapter: LocalCategoryAdapter, category: Category) : this(1, index, player, adapter, category)
    constructor(index: Int, player: LocalPlayerActivity, dialog: Dialog, urls: List<String>) : this(2, index, player, urls, dialog)

    override fun onClick(v: View) {
        when (Listener_mode) {
            0 -> LocalPlayerActivity.saveExternalAudio(source as EditText, player, index, target as Dialog, v)
            1 -> {
                val adapter = source as LocalCategoryAdapter
                val category = target as Category
                // Tapping the already selected category does nothing. Otherwise the search is
                // cleared before the new category's channels load.
                if (index != player.selectedCategoryIndex) {
                    player.selectedCategoryIndex = index
                    adapter.notifyDataSetChanged()
                    player.clearSearch()
                    player.loadChannelsForCategory(category, false, false)
                }
            }
            else -> {
                val dialog = target as Dialog
                val urls = source as List<String>
                // Picking the current server only closes the dialog. The toast numbers servers
                // from 1, so index 0 shows as server 1.
                if (index == player.currentServerIndex) {
                    dialog.dismiss()
                } else {
                    player.currentServerIndex = index
                    player.playServerUrl(urls[index])
                    Toast.makeText(player, player.getString(R.string.server_switched, index + 1), Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
        }
    }
}
