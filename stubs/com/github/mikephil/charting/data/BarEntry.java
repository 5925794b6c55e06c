// Stand-in for MPAndroidChart's BarEntry (com.github.PhilJay:MPAndroidChart v3, which no registry
// here serves): one bar, centered on x, reaching from 0 to y.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
