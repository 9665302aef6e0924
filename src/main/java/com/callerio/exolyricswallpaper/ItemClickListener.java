package com.callerio.exolyricswallpaper;

/** Told when the row or cell at a position is tapped. */
interface ItemClickListener {
    void onItemClick(int position);
}
