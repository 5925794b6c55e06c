// Stand-in for MPAndroidChart's DataSet (com.github.PhilJay:MPAndroidChart v3, which no registry
// here serves; its BaseDataSet is folded in): a labelled list of entries with the colors, value
// texts and switches the chart draws them with. Defaults are the library's.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the entry list it was given, with the x and y bounds of those entries. The constructor
 * computes the bounds, addEntry widens them, and calcMinMax recomputes them after entries were
 * changed in place. getColor picks colors by entry index modulo the color count.
 */
public abstract class DataSet<T extends Entry> {

    protected List<T> mEntries;
    protected List<Integer> mColors;

    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    private String mLabel;
    private ValueFormatter mValueFormatter;
    private int mValueColor = Color.BLACK;
    private float mValueTextSize = 17f;
    private boolean mDrawValues = true;
    private boolean mDrawIcons = true;
    private boolean mHighlightEnabled = true;

    public DataSet(List<T> entries, String label) {
        mLabel = label;
        mEntries = entries != null ? entries : new ArrayList<T>();
        mColors = new ArrayList<>();
        mColors.add(Color.rgb(140, 234, 255));
        calcMinMax();
    }

    public void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;

        for (T e : mEntries) {
            calcMinMax(e);
        }
    }

    protected void calcMinMax(T e) {
        if (e == null) {
            return;
        }

        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        mYMin = Math.min(mYMin, e.getY());
        mYMax = Math.max(mYMax, e.getY());
    }

    /**
     * Appends the entry and widens the bounds. Only a null entry is refused.
     */
    public boolean addEntry(T e) {
        if (e == null) {
            return false;
        }

        calcMinMax(e);
        return mEntries.add(e);
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public void setColors(int... colors) {
        List<Integer> list = new ArrayList<>();
        for (int color : colors) {
            list.add(color);
        }
        mColors = list;
    }

    /**
     * Colors repeat when there are fewer colors than entries.
     */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setValueFormatter(ValueFormatter f) {
        if (f != null) {
            mValueFormatter = f;
        }
    }

    /**
     * The library's default formatter rounds to a fixed count of decimals, while this stub's
     * fallback prints String.valueOf, so 2.25f is drawn as 2.25.
     */
    public ValueFormatter getValueFormatter() {
        if (mValueFormatter == null) {
            mValueFormatter = new ValueFormatter() {
            };
        }
        return mValueFormatter;
    }

    public void setValueTextColor(int color) {
        mValueColor = color;
    }

    public int getValueTextColor() {
        return mValueColor;
    }

    /**
     * The size in dp; the chart scales it to the screen.
     */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setDrawIcons(boolean enabled) {
        mDrawIcons = enabled;
    }

    public boolean isDrawIconsEnabled() {
        return mDrawIcons;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }
}
