// Stand-in for MPAndroidChart's MPPointF (com.github.PhilJay:MPAndroidChart v3, which no registry
// here serves): a point of two floats, here the offset a marker is drawn at.
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
