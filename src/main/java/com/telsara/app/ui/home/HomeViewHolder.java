/*
 * Row holder for the home list that keeps only the item view and a reference to its owning
 * HomeAdapter.
 */
package com.telsara.app.ui.home;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class HomeViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter host;

    public HomeViewHolder(HomeAdapter homeAdapter, View view) {
        super(view);
        this.host = homeAdapter;
    }
}
