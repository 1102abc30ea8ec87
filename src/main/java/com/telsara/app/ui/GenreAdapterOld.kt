/*
 * Renders genre strings as chips in a RecyclerView, checking the one that matches the stored
 * selected name. Clicks hand the genre to the caller's onClick without touching the stored
 * selection. Only updateSelected changes that selection and notifies the rows that lost or gained
 * it.
 */
package com.telsara.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.telsara.app.R
import com.telsara.app.util.FormFactor

class GenreAdapterOld(
    private val genres: List<String>,
    private var selectedGenreName: String? = null,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<GenreAdapterOld.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The root view is the Chip itself
        val chip: Chip = view as Chip
    }

    override fun getItemCount() = genres.size

    /**
     * Returns early when nothing changed. Otherwise it finds the old and new positions before
     * overwriting the field, then notifies each one found. With genres [A, B, C], going from A to
     * null notifies only row 0.
     */
    fun updateSelected(selectedGenreName: String?) {
        if (this.selectedGenreName == selectedGenreName) return
        val oldIndex = genres.indexOf(this.selectedGenreName)
        val newIndex = genres.indexOf(selectedGenreName)
        this.selectedGenreName = selectedGenreName
        if (oldIndex != -1) notifyItemChanged(oldIndex)
        if (newIndex != -1) notifyItemChanged(newIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the Chip layout
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_chip, parent, false)
        // Focus is enabled only on TV form factors, where remote navigation needs focusable chips.
        val tv = FormFactor.of(parent.context) == FormFactor.TV
        view.isFocusable = tv
        view.isFocusableInTouchMode = tv
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val genre = genres[position]
        // Plain string equality decides the check state. With a null selection, no chip is
        // checked.
        val isSelected = selectedGenreName == genre

        holder.chip.text = genre
        holder.chip.isChecked = isSelected
        // Rebinding replaces the listener, so each click reports the genre at this position.
        holder.chip.setOnClickListener { onClick(genre) }
    }
}
