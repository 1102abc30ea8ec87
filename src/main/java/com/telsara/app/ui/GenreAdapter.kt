/*
 * Shows a fixed list of genre names as checkable chips in a RecyclerView, where a chip is checked
 * when its text equals the stored selected name. A tap only passes that genre string to onClick
 * and does not change the stored selection. The stored selection changes through updateSelected,
 * which redraws just the affected rows.
 */
package com.telsara.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.telsara.app.R
import com.telsara.app.util.FormFactor

class GenreAdapter(
    private val genres: List<String>,
    private var selectedGenreName: String? = null,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<GenreAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val chip: Chip = view as Chip
    }

    override fun getItemCount() = genres.size

    /**
     * Both indexes are looked up before the field is reassigned. For example, moving from
     * genres[1] to genres[3] rebinds rows 1 and 3. A null name or one not in the list gives -1,
     * and that row is skipped.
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
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_chip, parent, false)
        // Chips can take focus only on TV, so D-pad navigation can land on them. Elsewhere a tap
        // clicks at once instead of first taking focus.
        val tv = FormFactor.of(parent.context) == FormFactor.TV
        view.isFocusable = tv
        view.isFocusableInTouchMode = tv
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val genre = genres[position]
        val isSelected = selectedGenreName == genre

        holder.chip.text = genre
        holder.chip.isChecked = isSelected
        // The listener is set on every bind, so a recycled chip reports its current row's genre.
        holder.chip.setOnClickListener { onClick(genre) }
    }
}
