/*
 * Grid layout that, before each layout pass, moves every child that is not VISIBLE to the end of
 * its child list, so visible children keep their relative order at the front.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

public class TMGridLayout extends GridLayout {
    public TMGridLayout(Context context) {
        super(context);
        initCommon();
    }

    public TMGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon();
    }

    public TMGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCommon();
    }

    private void initCommon(){

    }

    // Moves children that are not visible to the end of the grid.
    private void adjustLayoutForChildVisibility(){

        int count = getChildCount();
        // Example with [A, B hidden, C]: B at index 1 is removed and re-added at index 2, giving
        // [A, C, B]. Index and count then step back, so C is checked next and B is not visited
        // again, which stops the loop from cycling.
        for (int index = 0; index < count; index++){
            View child = getChildAt(index);
            if ( child.getVisibility() != VISIBLE ){
                int endIndex = getChildCount() - 1;
                removeViewAt(index);
                addView(child, endIndex);
                index--;
                count--;
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Reordering must happen before super lays out the children.
        adjustLayoutForChildVisibility();
        super.onLayout(changed, left, top, right, bottom);
    }
}
