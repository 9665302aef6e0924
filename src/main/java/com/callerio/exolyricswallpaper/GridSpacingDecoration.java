/*
 * Gives every cell of a RecyclerView the same inset on all four sides, so neighbouring cells end
 * up two insets apart.
 */
package com.callerio.exolyricswallpaper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Keeps a thin gap around each cell of a photo grid. */
class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    GridSpacingDecoration(Context context) {
        // This is one density-independent pixel rounded to whole pixels: a density of 2.75 gives 3
        // px, and 1.5 gives 2.
        spacing = Math.round(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
