package com.callerio.exolyricswallpaper;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The row holder of AndromoRecyclerActivity's adapters.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
