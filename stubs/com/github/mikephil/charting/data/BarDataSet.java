// Stand-in for MPAndroidChart's BarDataSet (com.github.PhilJay:MPAndroidChart v3, which no
// registry here serves): the bars of one data set, highlighted with the library's color and alpha.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    private int mHighLightColor = Color.rgb(255, 187, 115);
    private int mHighLightAlpha = 120;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    public int getHighLightAlpha() {
        return mHighLightAlpha;
    }
}
