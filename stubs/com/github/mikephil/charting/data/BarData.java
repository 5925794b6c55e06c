// Stand-in for MPAndroidChart's BarData (com.github.PhilJay:MPAndroidChart v3, which no registry
// here serves): the bar data sets of a BarChart and the width of their bars in x units.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {

    private float mBarWidth = 0.85f;

    public BarData() {
        super();
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }
}
