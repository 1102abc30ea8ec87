package com.telsara.app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Plain view holder without extra bindings
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds only itemView; all binding is done by the adapter.
     */
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
