// Stand-in for MPAndroidChart's Entry (com.github.PhilJay:MPAndroidChart v3, which no registry
// here serves): one value of a chart, at position x with height y.
package com.github.mikephil.charting.data;

public class Entry {

    private float x = 0f;
    private float y = 0f;

    public Entry() {
    }

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
