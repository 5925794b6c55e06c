// Stand-in for MPAndroidChart's Highlight (com.github.PhilJay:MPAndroidChart v3, which no registry
// here serves): the value a touch selected, named by its x, y and data set index.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float mX;
    private final float mY;
    private final int mDataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    /**
     * True when h names the same value of the same data set.
     */
    public boolean equalTo(Highlight h) {
        return h != null && mDataSetIndex == h.mDataSetIndex && mX == h.mX && mY == h.mY;
    }
}
