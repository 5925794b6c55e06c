/*
 * Item decoration that adds the same inset on all four sides of every item. Neighbouring items are
 * therefore separated by twice the spacing.
 */
package com.zenvira.library.views.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpacing;

    public SpacingItemDecoration(int spacing) {
        this.mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With spacing 8, each item gets 8 at the outer edges and 16 between it and its neighbour.
        outRect.left = this.mSpacing;
        outRect.right = this.mSpacing;
        outRect.bottom = this.mSpacing;
        outRect.top = this.mSpacing;
    }
}
